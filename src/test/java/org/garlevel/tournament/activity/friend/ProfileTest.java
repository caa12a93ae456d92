/*
 * Covers the user's own profile: name and level, a new avatar from the gallery or camera, identity
 * verification, feedback, being logged in elsewhere, and logging out. Native graphics mode is on
 * so bitmaps carry real pixels and a picture's colour can be checked after cropping. pickAndCrop
 * feeds a generated picture through the captured pick intent and the crop screen. MediaStoreScan
 * answers the media store call the camera path makes. Server effects are read back from the stub
 * Model and the stub HTTP store.
 */
package org.garlevel.tournament.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.synodor.library.dialog.ImageCutFullScreenDialog;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.main.LoginActivity;
import org.garlevel.tournament.activity.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The device's media store, which registers the camera's output file as the intent leaves. */
    public static class MediaStoreScan extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private FriendInfoActivity ownProfile(MainActivity main) throws Exception {
        // Tapping the main screen's icon opens the user's own profile.
        main.findViewById(R.id.icon).performClick();
        return host.await(() -> host.find(FriendInfoActivity.class));
    }

    /** Picks a picture from the gallery through the sheet's second button, and crops it. */
    private void pickAndCrop(Activity screen, Dialog sheet) throws Exception {
        // button1 of the sheet sends an intent out to another app. The host records it in
        // otherApps, and removing it keeps a later await from seeing it again.
        sheet.findViewById(R.id.button1).performClick();
        Intent pick = host.await(() -> host.otherApps.isEmpty() ? null : host.otherApps.remove(0));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // A solid 600 by 400 picture in one colour, so any part of the crop shows that colour.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 60, 40));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picture as the pick intent's result, as a gallery app would, which leads to
        // the crop screen.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageCutFullScreenDialog crop = host.await(() -> host.find(ImageCutFullScreenDialog.class));
        crop.findViewById(R.id.button).performClick();
        host.returnResult(crop, screen);
    }

    @Test
    public void ownProfileShowsNameAndLevelAndTheNewAvatar() throws Exception {
        FriendInfoActivity profile = ownProfile(host.logIn("13800000002"));
        // Index 9 of the levels array is the label this user's level must show.
        String level = profile.getResources().getStringArray(R.array.levels)[9];
        host.await(() -> AppHost.shows(profile, "李明") && AppHost.shows(profile, level));

        shadowOf(profile).clickMenuItem(R.id.item_upload_head);
        pickAndCrop(profile, host.await(() -> ShadowDialog.getLatestDialog()));
        // The cropped avatar is uploaded to the icons bucket under the user's id, 2.png.
        host.await(() -> host.stubs.http.getObject("garlevel-icons", "2.png") != null);
        host.await(() -> {
            Drawable icon = ((ImageView) profile.findViewById(R.id.icon)).getDrawable();
            // The icon must become a bitmap 150 pixels wide. Pixel (75, 75) is then its centre and
            // must keep the picture's colour.
            return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 150;
        });
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(Color.rgb(200, 60, 40), shown.getPixel(75, 75));

        // A photo from the camera still reaches the crop when the profile was rebuilt meanwhile.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        shadowOf(profile).clickMenuItem(R.id.item_upload_head);
        // button0 of the sheet starts the camera. Its intent carries the Uri where the photo is to
        // be written.
        host.await(() -> ShadowDialog.getLatestDialog()).findViewById(R.id.button0).performClick();
        Intent capture = host.await(() -> host.otherApps.isEmpty() ? null : host.otherApps.remove(0));
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 300 by 300 picture written to that Uri's path stands for the photo the camera took.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Looks up the controller that owns the profile and recreates the activity, so the result
        // arrives at a new instance.
        FriendInfoActivity rebuilt = (FriendInfoActivity) host.activities.stream()
                .filter(c -> c.get() == profile).findFirst().get().recreate().get();
        // A camera result carries no data, so the rebuilt screen must still know the output Uri on
        // its own.
        shadowOf(rebuilt).receiveResult(capture, Activity.RESULT_OK, null);
        ImageCutFullScreenDialog crop = host.await(() -> {
            ImageCutFullScreenDialog open = host.find(ImageCutFullScreenDialog.class);
            // A crop screen left over from the first half may still be finishing, so only one that
            // is open counts.
            return open.isFinishing() ? null : open;
        });
        // The crop screen must have received the same photo Uri that the camera intent carried.
        assertEquals(photo, crop.getIntent().getParcelableExtra("inputUri"));
    }

    @Test
    public void verificationRefusesAnEmptyNameAndShowsTheSubmittedState() throws Exception {
        FriendInfoActivity profile = ownProfile(host.logIn("13912340000"));
        shadowOf(profile).clickMenuItem(R.id.item_verify);
        VerifyActivity verify = host.await(() -> host.find(VerifyActivity.class));
        // Submitting with an empty name must set the empty-name message on layName.
        verify.findViewById(R.id.btnSubmit).performClick();
        assertEquals(verify.getString(R.string.error_name_empty),
                String.valueOf(((TextInputLayout) verify.findViewById(R.id.layName)).getError()));

        ((EditText) verify.findViewById(R.id.editName)).setText("周明");
        ((EditText) verify.findViewById(R.id.editIdCode)).setText("11010520100205123x");
        // Lays the screen out before clicking image_A's button.
        AppHost.layout(verify);
        verify.findViewById(R.id.image_A).findViewById(R.id.button).performClick();
        pickAndCrop(verify, host.await(() -> ShadowDialog.getLatestDialog()));
        // The card picture is uploaded to the cards bucket as 1001A.jpg.
        host.await(() -> host.stubs.http.getObject("garlevel-cards", "1001A.jpg") != null);
        verify.findViewById(R.id.btnSubmit).performClick();
        // After the submit, the action bar title switches to the submitted state text.
        host.await(() -> "审核中".equals(String.valueOf(verify.getSupportActionBar().getTitle())));
        stubs.Model.Verify submitted = host.stubs.game.model().users.get(1001).verify;
        assertEquals("周明", submitted.name);
        assertEquals("11010520100205123X", submitted.idCode);
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        FriendInfoActivity profile = ownProfile(host.logIn("13800000002"));
        shadowOf(profile).clickMenuItem(R.id.item_feedback);
        android.support.v7.app.AlertDialog input = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edit)).setText("希望增加快棋组");
        input.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The text typed into the dialog's edit field must reach the server's feedback.
        host.await(() -> host.stubs.game.model().feedback.contains("希望增加快棋组"));
    }

    /** The newest dialog while it shows, unless it is the one given. */
    private static android.support.v7.app.AlertDialog shownDialog(Dialog before) {
        // Gives the newest dialog only if it is showing and is not the given one. Passing the
        // first dialog lets a caller wait for a second, new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog != null && dialog.isShowing() ? (android.support.v7.app.AlertDialog) dialog : null;
    }

    @Test
    public void loggedInElsewhereOffersToLogInAgainOrToLeave() throws Exception {
        MainActivity main = host.logIn("13800000002");
        // The server's push makes the app close its connection, to 0 for user 2, and ask the user
        // what to do.
        host.stubs.game.pushOtherLogin(2);
        android.support.v7.app.AlertDialog ask = host.await(() -> shownDialog(null));
        host.await(() -> host.stubs.game.connections(2) == 0);
        // The positive button logs in again, and user 2's connections return to 1.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> host.stubs.game.connections(2) == 1);
        // Logged in again, the events list refreshes when pulled.
        stubs.Model model = host.stubs.game.model();
        // A new event is added to public list 0 and the list's tag is raised, which lets the next
        // pull fetch it.
        stubs.Model.Event spring = new stubs.Model.Event(model.newId(), 0, "新春快棋赛", "新的公开赛。");
        spring.start = System.currentTimeMillis() / 1000 + 86400;
        spring.end = spring.start + 86400;
        model.events.put(spring.id, spring);
        model.publicLists.get(0).add(spring.id);
        model.publicTag++;
        // Logging in again may replace the main screen, so only a MainActivity that is not
        // finishing is taken.
        MainActivity now = host.await(() -> host.find(MainActivity.class).isFinishing() ? null : host.find(MainActivity.class));
        AppHost.pullDown(now);
        host.await(() -> AppHost.shows(host.find(MainActivity.class), "新春快棋赛"));

        host.stubs.game.pushOtherLogin(2);
        // shownDialog(ask) skips the first dialog, so only the second push's dialog counts.
        android.support.v7.app.AlertDialog again = host.await(() -> shownDialog(ask));
        // The negative button leaves, and the main screen finishes.
        again.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        host.await(() -> host.find(MainActivity.class).isFinishing());
    }

    @Test
    public void aRefusedLoginAfterBeingLoggedInElsewhereBringsBackTheLoginScreen() throws Exception {
        MainActivity main = host.logIn("13800000002");
        host.stubs.game.pushOtherLogin(2);
        android.support.v7.app.AlertDialog ask = host.await(() -> shownDialog(null));
        // The other device asked for a new code: the stored one no longer holds.
        host.stubs.sms.send("86", "13800000002");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal finishes the main screen and brings up a login screen that stays open.
        host.await(() -> main.isFinishing() && host.find(LoginActivity.class) != null
                && !host.find(LoginActivity.class).isFinishing());
    }

    @Test
    public void logOutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = host.logIn("13800000002");
        host.logOut(main);
        assertTrue(main.isFinishing());
        LoginActivity login = host.find(LoginActivity.class);
        // The login screen must show its get-code text.
        assertTrue(AppHost.shows(login, "获取验证码"));
    }
}
