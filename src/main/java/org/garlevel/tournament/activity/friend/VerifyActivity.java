/*
 * Collects a player's verification details (name, ID type and number, club, level) and two cropped
 * photos, uploads the photos to an OSS bucket and submits the form through sendWork. On init,
 * cached verify info from priKV is shown first, then queryVerify(tag) asks for fresh data. The
 * VERIFY_INFO broadcast feeds initData and refreshes that cache, while SUBMIT_VERIFY reports the
 * submit result and triggers another query. A photo goes through showBottomSheet, a camera or file
 * pick, startCropActivity, onActivityResult and uploadImage, whose OSS callbacks post to handler
 * so view updates happen there. Boolean type/style flags pick photo A (ID, image_A) when true and
 * photo B (level, image_B) when false.
 */
package org.garlevel.tournament.activity.friend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.dialog.ImageCutFullScreenDialog;
import com.synodor.library.dialog.SelectRadioFullScreenDialog;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.util.ArrayUtil;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.text.ClearErrorTextWatcher;

import java.io.File;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.data.NetTextHelper;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.SimpleClubEntry;
import org.garlevel.tournament.util.OSSUtil;
import org.garlevel.tournament.util.PgnFileUtil;
import org.garlevel.tournament.view.UploadImageView;

public class VerifyActivity extends BaseActivity implements View.OnFocusChangeListener {
    private FriendEntry user;
    /**
     * Index into the verify_states array, filled by initData; 1 locks the inputs and 3 shows the
     * feedback text.
     */
    private int state;
    /**
     * Cropped JPEGs written by the crop dialog, then read by loadImage and uploadImage;
     * submitVerify checks only whether they exist.
     */
    private File imageFile_A, imageFile_B;
    /**
     * Output target handed to the camera app; onActivityResult reads it because the camera result
     * does not carry the picture's location.
     */
    private Uri cameraUri;
    private EditText editName, editIdType, editIdCode, editClub, editLevel;
    private UploadImageView image_A, image_B;
    private Button button;
    /**
     * name and idCode are refreshed only by checkName/checkId or initData, so submit sends
     * whatever those last stored.
     */
    private String country, phone, name, idCode;
    /**
     * club holds a club id, not a list position; idType and level are indexes into the ids and
     * levels string arrays.
     */
    private int club, idType, level;
    private List<SimpleClubEntry> clubs;
    private OSSUtil oss;
    private TextInputLayout layName, layClub, layIdType, layIdCode, layLevel;
    private View view;
    private String feedback = "";

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, VerifyActivity.class));
    }

    @Override
    public void findView() {
        super.findView();
        // The layout has to be inflated before the findViewById calls below can find anything.
        setContentView(R.layout.activity_verify);
        editClub = findViewById(R.id.editClub);
        editIdType = findViewById(R.id.editIdType);
        editLevel = findViewById(R.id.editLevel);
        editName = findViewById(R.id.editName);
        editIdCode = findViewById(R.id.editIdCode);
        layName = findViewById(R.id.layName);
        layClub = findViewById(R.id.layClub);
        layIdType = findViewById(R.id.layIdType);
        layIdCode = findViewById(R.id.layIdCode);
        layLevel = findViewById(R.id.layLevel);
        image_A = findViewById(R.id.image_A);
        image_B = findViewById(R.id.image_B);
        button = findViewById(R.id.btnSubmit);
        view = findViewById(R.id.view);
    }

    @Override
    public void setView() {
        super.setView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        user = friendManager.getFriend(loginManager.getUID());
        oss = OSSUtil.getInstance(this);
        // Both file names are built from the login UID plus a suffix, so each account keeps its
        // own pair of photo files.
        imageFile_A = PgnFileUtil.getJPGFile(this, loginManager.getUID() + "A");
        imageFile_B = PgnFileUtil.getJPGFile(this, loginManager.getUID() + "B");
        country = pubKV.getString("COUNTRY", "");
        phone = pubKV.getString("PHONE", "");
        // This list backs setClubText and the club dialog; dialog positions are mapped back to
        // club ids through it.
        clubs = NetTextHelper.getInstance(this).queryClubs();
        // Club id 0 is the default until cached or server data says otherwise.
        setClubText(0);
        editIdType.setText(getResources().getStringArray(R.array.ids)[0]);
        image_A.setImageExample(IMG_VERIFYS[0]);
        // Height is the screen width minus 32dp, scaled by 300/450; e.g. width 1080 px at dp 3
        // gives (1080 - 96) * 300 / 450 = 656 px.
        image_A.getLayoutParams().height = (int) ((ContextUtil.width - 32 * ContextUtil.dp) * 300 / 450);

        editLevel.setText(getResources().getStringArray(R.array.levels)[0]);
        image_B.setImageExample(IMG_VERIFYS[3]);
        image_B.getLayoutParams().height = (int) ((ContextUtil.width - 32 * ContextUtil.dp) * 300 / 450);
        // Level index 0 needs no level photo (submitVerify checks imageFile_B only when level !=
        // 0), so photo B starts disabled.
        image_B.setEnabled(false);
        // Shows any cropped files already on disk from an earlier visit, or the empty hint if
        // there are none.
        loadImage(true);
        loadImage(false);
    }

    /**
     * Example pictures for image_A are picked by idType; index 3 is the fixed example for image_B.
     */
    private static final int[] IMG_VERIFYS = {
            R.mipmap.img_verify_0,
            R.mipmap.img_verify_1,
            R.mipmap.img_verify_2,
            R.mipmap.img_verify_3
    };

    /**
     * Set by initData from verify_states and applied as the action bar title in setConnectView.
     */
    String title = "";

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(title);
    }

    @Override
    public void init() {
        super.init();
        // A tag of 0 means nothing is cached yet; otherwise the cached form is shown before the
        // server answers.
        long tag = priKV.getLong("VERIFY_INFO_TAG", 0);
        if (tag > 0) {
            initData(priKV.getByteArray("VERIFY_INFO_DATA", ArrayUtil.EMPTY_BYTES));
        }
        // Always queries, passing the cached tag so the answer can be matched against what is
        // already stored.
        sendWork.queryVerify(tag);
    }

    /**
     * Fields are read in a fixed little-endian order (state, country, phone, club, name, idType,
     * idCode, level, feedback), which must match the order the data was written in.
     */
    private void initData(byte[] data) {
        ReadByteBuffer buffer = ReadByteBuffer.little(data);
        state = buffer.readVarInt();
        country = buffer.readString();
        phone = buffer.readString();
        club = buffer.readVarInt();
        setClubText(club);
        name = buffer.readString();
        editName.setText(name);
        idType = buffer.readVarInt();
        editIdType.setText(getResources().getStringArray(R.array.ids)[idType]);
        image_A.setImageExample(IMG_VERIFYS[idType]);
        idCode = buffer.readString();
        editIdCode.setText(idCode);
        level = buffer.readVarInt();
        editLevel.setText(getResources().getStringArray(R.array.levels)[level]);
        feedback = buffer.readString();
        title = getResources().getStringArray(R.array.verify_states)[state];
        setConnectView();
        // Inputs are locked while the state is 1
        setEnabled(state != 1);
        // Runs after setEnabled so photo B stays disabled unless a level other than index 0 is
        // chosen.
        image_B.setEnabled(state != 1 && level != 0);
        // State 3 shows the server's feedback until dismissed; the OK action has no listener and
        // only closes the bar.
        if (state == 3) {
            Snackbar snackbar = Snackbar.make(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), feedback, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok, null);
            snackbar.show();
        }
    }

    @Override
    public void setListener() {
        super.setListener();
        // Both actions are handled in onReceive.
        registerReceiver("SUBMIT_VERIFY");
        registerReceiver("VERIFY_INFO");
        editIdType.setOnClickListener(this);
        editLevel.setOnClickListener(this);
        button.setOnClickListener(this);
        editClub.setOnClickListener(this);
        // Gaining focus on a selector field opens its dialog and losing focus on a text field
        // validates it; the click listeners above cover taps on a field that already has focus.
        editClub.setOnFocusChangeListener(this);
        editName.setOnFocusChangeListener(this);
        editIdType.setOnFocusChangeListener(this);
        editIdCode.setOnFocusChangeListener(this);
        editLevel.setOnFocusChangeListener(this);
        editName.addTextChangedListener(new ClearErrorTextWatcher(layName));
        editIdType.addTextChangedListener(new ClearErrorTextWatcher(layIdType));
        editIdCode.addTextChangedListener(new ClearErrorTextWatcher(layIdCode));
        editLevel.addTextChangedListener(new ClearErrorTextWatcher(layLevel));

        // After a failed upload the button retries with the existing cropped file; in any other
        // state it opens the picture source chooser.
        image_A.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (image_A.getState() == UploadImageView.STATE_FAILURE) {
                    uploadImage(true);
                } else {
                    showBottomSheet(true);
                }
            }
        });

        image_B.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (image_B.getState() == UploadImageView.STATE_FAILURE) {
                    uploadImage(false);
                } else {
                    showBottomSheet(false);
                }
            }
        });
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("VERIFY_INFO".equals(intent.getAction())) {
            long tag = intent.getLongExtra("tag", 0);
            // Only a positive tag carries data; it is shown and then cached with its tag for the
            // next launch.
            if (tag > 0) {
                byte[] data = intent.getByteArrayExtra("data");
                initData(data);
                priKV.putLong("VERIFY_INFO_TAG", tag);
                priKV.putByteArray("VERIFY_INFO_DATA", data);
            }
        } else if ("SUBMIT_VERIFY".equals(intent.getAction())) {
            // A missing retCode defaults to -1 and counts as failure; on success the info is
            // queried again to pick up the new state.
            int retCode = intent.getIntExtra("retCode", -1);
            if (retCode == 0) {
                long tag = priKV.getLong("VERIFY_INFO_TAG", 0);
                sendWork.queryVerify(tag);
                Toast.makeText(this, R.string.submit_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, intent.getStringExtra("retStr"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.editName:
                if (!hasFocus) checkName();
                break;
            case R.id.editIdCode:
                if (!hasFocus) checkId();
                break;
            case R.id.editIdType:
                if (hasFocus) showSelectDialog(2817);
                break;
            case R.id.editClub:
                if (hasFocus) showSelectDialog(2818);
                break;
            case R.id.editLevel:
                if (hasFocus) showSelectDialog(2819);
                break;
            default:
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                submitVerify();
                break;
            case R.id.editIdType:
                showSelectDialog(2817);
                break;
            case R.id.editClub:
                showSelectDialog(2818);
                break;
            case R.id.editLevel:
                showSelectDialog(2819);
                break;
            default:
        }
    }

    /**
     * Sets every input and the submit button together; for a verified user the identity fields and
     * photo A stay disabled whatever enable says, leaving only club, level, photo B and the button
     * to follow it.
     */
    public void setEnabled(boolean enable) {
        editName.setEnabled(enable);
        editIdType.setEnabled(enable);
        editIdCode.setEnabled(enable);
        image_A.setEnabled(enable);
        image_B.setEnabled(enable);
        editClub.setEnabled(enable);
        editLevel.setEnabled(enable);
        button.setEnabled(enable);
        if (user.isVerify()) {
            editName.setEnabled(false);
            editIdType.setEnabled(false);
            editIdCode.setEnabled(false);
            image_A.setEnabled(false);
        }
    }

    /**
     * msg.obj is always the UploadImageView concerned; what 0 carries progress in arg1/arg2, 1 is
     * success, 2 is failure and 3 is the follow-up posted by 1.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            UploadImageView imageView = (UploadImageView) msg.obj;
            switch (msg.what) {
                case 0:
                    imageView.setProgress(msg.arg1, msg.arg2);
                    break;
                case 1:
                    imageView.setHintText(R.string.upload_success);
                    Message message = obtainMessage(3, imageView);
                    // Leaves the success text on screen for one second before message 3 resets the
                    // button and fades the overlay.
                    sendMessageDelayed(message, 1000L);
                    break;
                case 2:
                    imageView.setHintText(R.string.upload_failure);
                    imageView.setButtonText(R.string.upload_again);
                    // STATE_FAILURE makes the next button click call uploadImage again instead of
                    // opening the chooser.
                    imageView.setState(UploadImageView.STATE_FAILURE);
                    break;
                case 3:
                    imageView.setButtonText(imageView == image_A ?
                            R.string.hint_id_img_redo : R.string.hint_level_img_redo);
                    imageView.animateCompleteFadeOut();
                    break;
            }
        }
    };

    private void submitVerify() {
        boolean error = false;
        // Moving focus to this plain view makes the text fields lose focus, which also runs their
        // focus-loss validation.
        view.requestFocus();
        // Identity fields and photo A are checked only before the user is verified; every check
        // runs so all errors show at once, and the name field ends up focused if both text checks
        // fail.
        if (!user.isVerify()) {
            if (!checkId()) {
                editIdCode.requestFocus();
                error = true;
            }
            if (!checkName()) {
                editName.requestFocus();
                error = true;
            }
            if (!imageFile_A.exists()) {
                Snackbar.make(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), R.string.hint_id_img, Snackbar.LENGTH_LONG).show();
                error = true;
            }
        }
        
        // A verified user may only submit a level index above the one already verified.
        if (user.isVerify() && level <= user.getLevel()) {
            Snackbar.make(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), "上传等级信息未高于已认证等级信息", Snackbar.LENGTH_LONG).show();
            error = true;
        }
        if (level != 0) {
            if (!imageFile_B.exists()) {
                Snackbar.make(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), R.string.hint_level_img, Snackbar.LENGTH_LONG).show();
                error = true;
            }
        }
        if (!error) {
            // Sends the stored field values, not the raw text of the inputs.
            sendWork.submitVerify(country, phone, club, name, idType, idCode, level);
        }
    }

    private void showBottomSheet(final boolean style) {
        SimpleDialogBuilder.createBottomSheets(this, getResources().getColor(R.color.colorPrimary)
                , R.string.get_image_from_camera, R.string.get_image_from_file, -1
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.button0:
                                // Request codes differ per photo (camera 2562/2563, file
                                // 2560/2561) so onActivityResult knows which photo to crop.
                                getImageFromCamera(style ? 2562 : 2563);
                                break;
                            case R.id.button1:
                                getImageFromFile(style ? 2560 : 2561);
                                break;
                        }
                    }
                });
    }

    /**
     * Shows the saved file with the redo text and STATE_COMPLETE; if the file is missing or cannot
     * be loaded, it falls back to the initial hint and STATE_EMPTY.
     */
    private void loadImage(boolean type) {
        File file = type ? imageFile_A : imageFile_B;
        UploadImageView imageView = type ? image_A : image_B;
        if (file.exists()) {
            try {
                imageView.setImage(file);
                imageView.setButtonText(type ? R.string.hint_id_img_redo : R.string.hint_level_img_redo);
                imageView.setState(UploadImageView.STATE_COMPLETE);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        imageView.setButtonText(type ? R.string.hint_id_img : R.string.hint_level_img);
        imageView.setState(UploadImageView.STATE_EMPTY);
    }

    private void getImageFromCamera(int request) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new camera file URI is taken for each capture and kept in the field for
        // onActivityResult.
        cameraUri = Uri.fromFile(PgnFileUtil.getCameraFile(this));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, request);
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
        cameraUri = savedInstanceState.getParcelable("cameraUri");
    }

    private void uploadImage(boolean type) {
        // Refreshes the view from the newly cropped file before the upload overlay is shown on top
        // of it.
        loadImage(type);
        File imageFile = type ? imageFile_A : imageFile_B;
        UploadImageView imageView = type ? image_A : image_B;
        imageView.setHintText(R.string.uploading);
        imageView.setState(UploadImageView.STATE_UPLOAD);
        UploadImageView finalImageView = imageView;
        // The object key is the local file name; the progress and completion callbacks only post
        // messages, and handler applies the view changes.
        oss.uploadFile(OSSUtil.BUCKET_CARDS, imageFile.getName(), imageFile, new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest putObjectRequest, long currentSize, long totalSize) {
                Message msg = handler.obtainMessage(0, (int) currentSize, (int) totalSize, finalImageView);
                handler.sendMessage(msg);
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                Message msg = handler.obtainMessage(1, finalImageView);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
                Message msg = handler.obtainMessage(2, finalImageView);
                handler.sendMessage(msg);
            }
        });
    }

    private void getImageFromFile(int request) {
        try {
            // ACTION_GET_CONTENT is tried first; if no app handles it, ACTION_PICK on external
            // images is the fallback.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            try {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, request);
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each dialog returns its chosen position as the "select" extra under the same request code,
     * handled in onActivityResult.
     */
    private void showSelectDialog(int request) {
        switch (request) {
            case 2817:
                SelectRadioFullScreenDialog.start(this, request, getString(R.string.hint_id_type),
                        getResources().getStringArray(R.array.ids), idType);
                break;
            case 2818:
                // The club dialog preselects the list position whose id equals club, or position 0
                // if none matches.
                int select = 0;
                String[] array = new String[clubs.size()];
                for (int n = 0; n < array.length; n++) {
                    array[n] = clubs.get(n).getName();
                    if (clubs.get(n).getId() == club) {
                        select = n;
                    }
                }
                SelectRadioFullScreenDialog.start(this, request, getString(R.string.club),
                        array, select, getString(R.string.club));
                break;
            case 2819:
                SelectRadioFullScreenDialog.start(this, request, getString(R.string.level),
                        getResources().getStringArray(R.array.levels), level);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Steps chain here: a pick or capture result opens the crop dialog (2564/2565), and a crop
        // result starts the upload.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 2817:
                    idType = data.getIntExtra("select", 0);
                    editIdType.setText(getResources().getStringArray(R.array.ids)[idType]);
                    image_A.setImageExample(IMG_VERIFYS[idType]);
                    // The ID rule depends on idType, so an entered number is checked again against
                    // the new type.
                    if (!TextUtils.isEmpty(editIdCode.getText())) checkId();
                    break;
                case 2818:
                    int select = data.getIntExtra("select", 0);
                    // The dialog returns a list position, which is turned back into a club id.
                    setClubText(clubs.get(select).getId());
                    break;
                case 2819:
                    level = data.getIntExtra("select", 0);
                    image_B.setEnabled(level != 0);
                    editLevel.setText(getResources().getStringArray(R.array.levels)[level]);
                    break;
                case 2560:
                    startCropActivity(data.getData(), true);
                    break;
                case 2562:
                    startCropActivity(cameraUri, true);
                    break;
                case 2564:
                    uploadImage(true);
                    break;
                case 2561:
                    startCropActivity(data.getData(), false);
                    break;
                case 2563:
                    startCropActivity(cameraUri, false);
                    break;
                case 2565:
                    uploadImage(false);
                    break;
            }
        }
    }

    private void startCropActivity(Uri uri, boolean type) {
        // The crop dialog writes a 480 by 300 JPEG into the photo's file and reports back under
        // 2564 or 2565.
        ImageCutFullScreenDialog.start(this, type ? 2564 : 2565, uri,
                type ? imageFile_A : imageFile_B, 480, 300, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Validates only while no error is shown, so it returns false until the error is cleared; on
     * success it also stores the text in name.
     */
    private boolean checkName() {
        boolean valid = false;
        if (TextUtils.isEmpty(layName.getError())) {
            name = editName.getText().toString();
            if (TextUtils.isEmpty(name)) {
                layName.setError(getString(R.string.error_name_empty));
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private boolean checkId() {
        boolean valid = false;
        if (TextUtils.isEmpty(layIdCode.getError())) {
            // The upper-cased text is written back, so a lower-case x check character turns into X
            // before matching.
            idCode = editIdCode.getText().toString().toUpperCase();
            editIdCode.setText(idCode);
            if (TextUtils.isEmpty(idCode)) {
                layIdCode.setError(getString(R.string.error_id_empty));
            } else {
                // For every idType except 2 the number needs 18 characters: digit 1-9, five
                // digits, digit 1-9, three digits, month 01-12, a two-character day, three digits,
                // then a digit or X.
                if (idType != 2) {
                    if (!idCode.matches("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$")) {
                        layIdCode.setError(getString(R.string.error_id_rule));
                        return valid;
                    }
                } else if (!idCode.matches("^([0-9]|[A-Z]|<){13}\\d{6}([0-9]|[A-Z]|<)(M|F)\\d{6}([0-9]|[A-Z]|<){17}$")) {
                    layIdCode.setError(getString(R.string.error_id_rule));
                    return valid;
                }
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Stores the id and shows the matching club name; an id missing from the list shows the club
     * label followed by the id, e.g. label plus "7" for id 7.
     */
    private void setClubText(int c) {
        club = c;
        for (SimpleClubEntry entry : clubs) {
            if (entry.getId() == c) {
                editClub.setText(entry.getName());
                return;
            }
        }
        editClub.setText(getString(R.string.club) + club);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
