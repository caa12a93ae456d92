/*
 * Shows one player's profile, chosen by the int id extra that start puts in the intent. The self
 * flag, set in init by comparing that id with the login UID, gates the options menu, the
 * verification prompt, avatar upload and exit. Friend and club refreshes both land in onRefresh.
 * onRefresh fills the fields for a verified player and otherwise shows or hides the empty view.
 * Avatar upload chains activity results: camera or file pick, then a crop into a PNG named after
 * the UID, then an upload to the icons bucket, then friendManager.changeIcon on success.
 */
package org.garlevel.tournament.activity.friend;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.synodor.library.base.BroadcastManager;
import com.synodor.library.base.L;
import com.synodor.library.dialog.ImageCutFullScreenDialog;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.util.DateUtil;
import com.synodor.library.view.recycler.EmptyView;

import java.io.File;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.util.OSSUtil;
import org.garlevel.tournament.util.PgnFileUtil;

public class FriendInfoActivity extends BaseActivity implements OnRefreshListener {
    private ImageView icon;
    private TextView txtName, txtId, txtSex, txtAge, txtClub, txtSchool, txtLevel, txtScore;
    private FriendEntry friend;
    private View infoView;
    private EmptyView emptyView;
    /**
     * Where the camera app is asked to write its picture; the 2562 result handler reads the shot
     * from this field rather than from the returned intent.
     */
    private Uri cameraUri;
    /**
     * True only when the shown profile belongs to the logged-in user; set in init and checked by
     * every account action.
     */
    private boolean self;

    public static void start(Context activity, int id) {
        Intent intent = new Intent(activity, FriendInfoActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_friend);
        infoView = findViewById(R.id.infoView);
        emptyView = findViewById(R.id.emptyView);
        icon = findViewById(R.id.icon);
        txtName = findViewById(R.id.txtName);
        txtId = findViewById(R.id.txtId);
        txtSex = findViewById(R.id.txtSex);
        txtAge = findViewById(R.id.txtAge);
        txtClub = findViewById(R.id.txtClub);
        txtSchool = findViewById(R.id.txtSchool);
        txtLevel = findViewById(R.id.txtLevel);
        txtScore = findViewById(R.id.txtScore);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.friend_info);
    }

    @Override
    public void init() {
        super.init();
        // A missing extra yields id 0, which is then looked up like any other id.
        int id = getIntent().getIntExtra("id", 0);
        friend = friendManager.showFriend(id);
        self = id == loginManager.getUID();
        friendManager.addFriendRefreshListener(this);
        // Club and school names come from clubManager, so club refreshes are listened to as well;
        // both listeners are removed in onDestroy.
        clubManager.addClubRefreshListener(this);
        // Passing this as the listener routes the empty view's button to onClick, which opens
        // verification only for self.
        emptyView.setContext(R.drawable.ic_real_card, R.string.not_verify, R.string.hint_join_verify, R.string.join_verify, this);
    }

    @Override
    public void onRefresh() {
        L.e(this, friend.toString());
        // Details are shown only for verified players; an unverified player seen by someone else
        // shows neither the info nor the verification prompt.
        if (friend.isVerify()) {
            infoView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            ContextUtil.loadImage(icon, friend.getIcon(), R.mipmap.display_friend);
            txtName.setText(friend.getName());
            txtSex.setText(friend.isSex() ? R.string.ic_male : R.string.ic_female);
            txtSex.setTextColor(getResources().getColor(friend.isSex() ? R.color.male : R.color.female));
            txtAge.setText(String.format(getString(R.string.age_), DateUtil.toAge(friend.getBron())));
            txtId.setText("ID:" + friend.getId());
            int level = friend.getLevel();
            String[] levels = getResources().getStringArray(R.array.levels);
            // The level is clamped to the last entry of the levels array: with five entries, level
            // 7 shows entry 4.
            txtLevel.setText(levels[Math.min(level, levels.length - 1)]);
            txtScore.setText(String.format(getString(R.string.sce_), friend.getScore()));
            ClubEntry club = friend.getClub(clubManager);
            // A player without a club or school shows the nothing string instead of a name.
            txtClub.setText(club == null ? getString(R.string.nothing) : club.getName());
            ClubEntry school = friend.getSchool(clubManager);
            txtSchool.setText(school == null ? getString(R.string.nothing) : school.getName());
        } else {
            infoView.setVisibility(View.GONE);
            emptyView.setVisibility(self ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.emptyButton:
                if (self)
                    VerifyActivity.start(this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, and with it every menu action, exists only for self; the self checks in
        // onOptionsItemSelected repeat this guard.
        if (self)
            getMenuInflater().inflate(R.menu.menu_friend, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_upload_head:
                if(self) {
                    // The bottom sheet's two buttons start the two pick paths with different
                    // request codes, which onActivityResult uses to tell them apart.
                    SimpleDialogBuilder.createBottomSheets(FriendInfoActivity.this, getResources().getColor(R.color.colorPrimary),
                            R.string.get_image_from_camera, R.string.get_image_from_file, -1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.button0:
                                    getImageFromCamera(2562);
                                    break;
                                case R.id.button1:
                                    getImageFromFile(2560);
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.item_verify:
                if(self)
                    VerifyActivity.start(this);
                break;
            case R.id.item_feedback:
                SimpleDialogBuilder.createInputDialog(FriendInfoActivity.this, R.string.feedback,
                        R.string.hint_feedback, R.string.submit, new SimpleDialogBuilder.onInputDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, TextInputLayout layout, EditText edit) {
                                // Empty input is dropped without sending, but the dialog is
                                // dismissed either way; the success toast follows straight after
                                // sendWork.feedback returns, not after any reply.
                                String content = edit.getText().toString();
                                if (!TextUtils.isEmpty(content)) {
                                    sendWork.feedback(content);
                                    Toast.makeText(FriendInfoActivity.this, R.string.submit_success, Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        });
                break;
            case R.id.item_exit:
                if(self){
                    // Closes this screen, then sends the EXIT local broadcast to whatever
                    // receivers are registered for it.
                    finish();
                    BroadcastManager.getInstance(this).sendLocalBroadcast("EXIT");
                }
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, camera shots and crops all stop the chain here, and results arriving
        // while another player's profile is shown are ignored.
        if (resultCode != RESULT_CANCELED) {
            if(!self){
                return;
            }
            switch (requestCode) {
                // image picked from file
                case 2560:
                    // Both pick paths crop into the same UID-named PNG at 150 by 150 and ask for
                    // result 2564, whose handler uploads that file.
                    ImageCutFullScreenDialog.start(this, 2564, data.getData(),
                            PgnFileUtil.getPNGFile(this, String.valueOf(loginManager.getUID())), 150, 150,
                            Bitmap.CompressFormat.PNG);
                    break;
                // image taken with camera
                case 2562:
                    ImageCutFullScreenDialog.start(this, 2564, cameraUri,
                            PgnFileUtil.getPNGFile(this, String.valueOf(loginManager.getUID())), 150, 150,
                            Bitmap.CompressFormat.PNG);
                    break;
                // cropped image ready for upload
                case 2564:
                    // The file is found again by the same UID-based name the crop wrote to, and
                    // its file name is passed with the bucket to the upload.
                    File head = PgnFileUtil.getPNGFile(this, String.valueOf(loginManager.getUID()));
                    OSSUtil oss = OSSUtil.getInstance(this);
                    oss.uploadFile(OSSUtil.BUCKET_ICONS, head.getName(), head, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                            // Both upload callbacks move to the UI thread before updating the
                            // manager or showing a toast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    friendManager.changeIcon();
                                    Toast.makeText(FriendInfoActivity.this, R.string.upload_success, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(PutObjectRequest putObjectRequest, ClientException e, ServiceException e1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FriendInfoActivity.this, R.string.upload_failure, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    break;
            }
        }
    }

    private void getImageFromCamera(int request) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI is stored before launching, so the 2562 result can crop the same file.
        cameraUri = Uri.fromFile(PgnFileUtil.getCameraFile(FriendInfoActivity.this));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, request);
    }

    private void getImageFromFile(int request) {
        try {
            // ACTION_GET_CONTENT is tried first; if no app handles it, ACTION_PICK on external
            // images is tried. If that fails too, only a stack trace is printed and nothing opens.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, request);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; its picture is found again from here.
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target saved above, so a recreated activity can still crop the shot.
        cameraUri = savedInstanceState.getParcelable("cameraUri");
    }

    @Override
    public void onDestroy() {
        friendManager.removeFriendRefreshListener(this);
        clubManager.removeClubRefreshListener(this);
        super.onDestroy();
    }
}
