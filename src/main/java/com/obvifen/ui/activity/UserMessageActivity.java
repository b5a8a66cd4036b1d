/*
 * Shows and edits the signed-in user's profile: head photo, name, sex, birthday, address, height,
 * weight, lifestyle, allergy, pacemaker and emergency contact. onCreate binds the rows to one
 * click handler, and init fills the labels from the UserModel passed in the intent. Most rows open
 * a child editor whose answer returns through onActivityResult under a request code from 160 to
 * 170; birthday, address and pacemaker use in-place pickers that post to UserService at once.
 * Other edits sit in the update* fields and labels until Save sends them all through
 * updateAccount. The head photo runs permission, chooser, camera or gallery, system crop, upload,
 * then updateUserInfo with the returned server path.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BirthDayPoPuWindow;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.ImageUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastHelper;
import com.obvifen.utils.UriPathUtils;
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

/**
 * Acts as its own View.OnClickListener, so a single onClick dispatches on view id for the rows
 * bound in onCreate; the camera permission request and its grant come through BaseActivity's
 * requestPermission and permissionSuccess pair.
 */
public class UserMessageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code of the crop step; its case in onActivityResult reads the cropped image from
     * headCropPath, not from the returned intent.
     */
    public static final int RESULT = 160;
    /**
     * Request code of the gallery pick; the chosen image URI comes back as the result intent's
     * data.
     */
    public static final int GALLERY = 161;
    /**
     * Request code of the camera capture; the photo is written to cameraPath, so the result intent
     * is not read.
     */
    public static final int CAMERA = 162;
    /**
     * Request codes of the child editor activities, each matched by one case in onActivityResult;
     * a cancelled result returns before the switch for all of them.
     */
    public static final int RESULT_NAME = 163;
    public static final int RESULT_SEX = 164;
    public static final int RESULT_HEIGHT = 165;
    public static final int RESULT_WEIGHT = 166;
    public static final int RESULT_LIFE_STYLE = 167;
    public static final int RESULT_ALLERGY = 168;
    public static final int RESULT_PACE = 169;
    public static final int RESULT_EMERGENCY_CONTACT = 170;
    /**
     * The crop intent writes here through imageCropUri, and the RESULT case decodes this same
     * file, so both must name one path.
     */
    String headCropPath = Environment.getExternalStorageDirectory() + "/ObviFen/head/head_crop.jpg";
    /**
     * Full-size camera output; the CAMERA case hands this file to the crop step.
     */
    String cameraPath = Environment.getExternalStorageDirectory() + "/ObviFen/head/head_camera.jpg";
    /**
     * Server-side path of the last uploaded head image, set in the upload success callback and
     * read again by the nested updateUserInfo callback.
     */
    String imagePath;
    //    图片uri
    private Uri imageUri;
    /**
     * 裁剪图片的宽(X)和高(Y)
     */
    public static int output_X = 200;
    /**
     * Passed as outputX and outputY to the crop intent, giving a 200 by 200 square head image;
     * public and mutable, so changing them alters later crops.
     */
    public static int output_Y = 200;
    /**
     * 裁剪后图片
     */
    private Uri imageCropUri = null;
    private static final String TAG = "UserMessageActivity";
    private ImageView cancelBtn;
    private FrameLayout useHeadLayout, userNameLayout, userSexLayout, userBirthdayLayout,
            userAddressLayout, userHeightLayout, userWeightLayout, userLifeStyleLayout,
            userAllergyLayout, userSleepQualityLayout, userPaceMakerLayout;
    private FrameLayout fl_emergency_number;
    private ImageView userHeadImg;

    private TextView userNameMsg, userSexMsg, userBirthdayMsg, userAddressMsg, userHeightMsg,
            userWeightMsg, userAllergyMsg, userSleepQualityMsg, userPaceMakerMsg, save, star_emergency;
    private TextView tv_emergency_number;

    private TextView nameAsteriskImg, sexAsteriskImg, birthdayAsteriskImg, addressAsteriskImg,
            heightAsteriskImg, weightAsteriskImg, lifeAsteriskImg, allergyAsteriskImg,
            paceAsteriskImg;

    /**
     * Model from the launch intent; null when the extra is missing. Clicking the lifestyle row
     * replaces it with the application's shared model, which changes the null checks in the
     * RESULT_SEX case.
     */
    private UserModel userModel;

    /**
     * Rebuilt on every setHeadPortrait call; HeadPortraitClickListener dismisses whichever
     * instance is current.
     */
    AlertDialog headPortraitDialog = null;
    UserInfoSetting userInfoSetting;
    /**
     * Used by updatePhoto and its nested call; the other update methods create their own
     * UserService.
     */
    UserService userService = new UserService(this);

    /**
     * Pending profile values. updateAccount re-reads name, sex, birthday, height, weight and
     * pacemaker from the labels and sends the rest straight from these fields.
     */
    private String updateName;
    /**
     * Set only from the lifestyle result's sport_key extra, and this, not updateSport, is what
     * updateAccount sends as sport; it stays null until the lifestyle editor returns OK.
     */
    private String updateSportKey;
    /**
     * 1 stands for male and 2 for female, matching the label mapping in init and updateAccount.
     */
    private int updateSex;
    String updateBirthDay;
    String updateProvice;
    String updateCity;
    /**
     * Filled only from userModel.address in init; the city picker never changes it, so address
     * saves resend the loaded street part.
     */
    String updateAddress;
    private int updateHeight;
    private int updateWeight;
    private boolean updateSmoke;
    private boolean updateDrink;
    private String updateSport;
    private String updateAllergy;
    /**
     * Toggled by the pacemaker dialog rows as soon as they are tapped; onResume redraws the label
     * from it.
     */
    boolean updatePaceMaker;
    /**
     * "1" opens the screen read-only without Save; "2" makes updateAccount navigate to the main or
     * login screen afterwards.
     */
    String userFlag;
    BirthDayPoPuWindow menuBirthWindow;
    PaceMakerDialog paceMakerDialog;
    /**
     * Kept in step with the emergency contact editor's result and sent by updateAccount; only the
     * name is shown on screen.
     */
    private String emergencyName, emergencyNumber;

    /**
     * Opens a province/city/district picker that starts at a fixed default selection, with only
     * the province wheel cyclic and five rows visible. A selection updates the label, the pending
     * fields and the shared model, and posts the address to the server straight away.
     */
    private void chooseAddress() {
        CityPicker cityPicker = new CityPicker.Builder(this)
                .textSize(15)
                .titleTextColor("#000000")
                .backgroundPop(0x70000000)
                .province("北京市")
                .city("北京市")
                .district("朝阳区")
                .textColor(Color.parseColor("#000000"))
                .provinceCyclic(true)
                .cityCyclic(false)
                .districtCyclic(false)
                .visibleItemsCount(5)
                .itemPadding(18)
                .confirTextColor("#333333")
                .cancelTextColor("#333333")
                .build();
        cityPicker.show();

        //监听方法，获取选择结果
        cityPicker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
            @Override
            public void onSelected(String... citySelected) {
                //省份
                String province = citySelected[0];
                //城市
                String city = citySelected[1];
                //区县
                String district = citySelected[2];
                //邮编
                String code = citySelected[3];

                // Two spaces separate province and city here, unlike the single-space label built
                // by init.
                userAddressMsg.setText(province + "  " + city);
                updateProvice = province;
                updateCity = city;
                // Sends the new province and city with the street address loaded in init, so the
                // street part stays as it was.
                updateAddress(updateProvice, updateCity, updateAddress);
                // The shared model is updated before the server answers; updateAddress writes the
                // same values again only on success.
                LienBaseApplication.getInstance().getUserModel().province = updateProvice;
                LienBaseApplication.getInstance().getUserModel().city = updateCity;
            }

        });

    }

    /**
     * @Description 从相机拍照获取图片后使用固定路径存放的图片
     */
    private void choseHeadImageFromCameraCapture() {

        // With no external storage nothing is launched, though the caller still dismisses the
        // chooser.
        if (ImageUtils.isExternalStorageAvailable()) {
            ImageUtils.prepareHeadDir();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera save the full image to cameraPath instead of returning
            // a thumbnail; from API 24 the URI is a FileProvider content URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, UserMessageActivity.getUriForFile(
                    this, new File(cameraPath)));
            startActivityForResult(intent, CAMERA);
        }
    }

    /**
     * @Description 从相册获取
     */
    private void choseHeadImageFromGallery() {

        Intent intentFromGallary = new Intent();
        // 设置文件类型
        intentFromGallary.setType("image/*");
        intentFromGallary.setAction(Intent.ACTION_PICK);
        startActivityForResult(intentFromGallary, GALLERY);
    }

    private View.OnClickListener itemsBirthOnClick = new View.OnClickListener() {

        // Shared by the birthday popup's buttons: every click closes the popup, but only the done
        // button commits the date.
        public void onClick(View v) {
            menuBirthWindow.dismiss();
            if (v.getId() == R.id.tv_done_birth) {
                // date1 is the date currently selected in the popup; it becomes the seed for the
                // next time the popup opens.
                updateBirthDay = menuBirthWindow.date1;
                // Posts the date now; the shared model and label are set without waiting, and
                // updateBirth's success writes the model again.
                updateBirth(updateBirthDay);
                LienBaseApplication.getInstance().getUserModel().dateOfBirth = updateBirthDay;
                userBirthdayMsg.setText(updateBirthDay);
            }
        }
    };

    private void createBirthDialog() {
        // Seeded with the current birthday so the wheels start at the stored date.
        menuBirthWindow = new BirthDayPoPuWindow(UserMessageActivity.this, itemsBirthOnClick, updateBirthDay);
        menuBirthWindow.showAtLocation((View) this.findViewById(R.id.user_msg_layout),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to 70% opacity while the popup is up; the dismiss listener
        // below restores full opacity on every close path.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        menuBirthWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Builds the pacemaker choice dialog from a custom layout. The two rows act as radio buttons
     * by swapping check drawables and set updatePaceMaker immediately; only confirm posts it to
     * the server.
     */
    private void createPaceDialog() {

        View paceView = LayoutInflater.from(this).inflate(R.layout.pace_maker_layout, null);
        TextView no_pace = (TextView) paceView.findViewById(R.id.tv_no_pace);
        TextView has_pace = (TextView) paceView.findViewById(R.id.tv_has_pace);
        TextView cancel = (TextView) paceView.findViewById(R.id.bt_cancel);
        TextView confire = (TextView) paceView.findViewById(R.id.bt_confirm);
        paceMakerDialog = new PaceMakerDialog(this, paceView);
        // Marks the row that matches the current flag when the dialog opens.
        if (updatePaceMaker) {
            no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
            has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
        } else {
            no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
            has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
        }
        no_pace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changed even if the user later presses cancel, so onResume will redraw the label
                // from the new value while Save still reads the old label.
                updatePaceMaker = false;
                no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
                has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);

            }
        });
        has_pace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePaceMaker = true;
                no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
                has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
            }
        });
        // Cancel only closes the dialog; it does not restore updatePaceMaker.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paceMakerDialog.dismiss();
            }
        });
        confire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updatePace's success dismisses this dialog again and stores the flag in prefs
                // and the shared model.
                updatePace(updatePaceMaker);
                // The label shows the choice at once; save (userFlag "2") reads the flag back from it.
                userPaceMakerMsg.setText(getString(updatePaceMaker ? R.string.already_worn : R.string.not_worn));
                paceMakerDialog.dismiss();
            }
        });

        paceMakerDialog.show();
    }

    /**
     * android 7.0以上获取uri
     */
    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(),
                    LienBaseApplication.getInstance().FILE_PROVIDER, file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    private void init() {
        // Helper used later by updatePhoto to turn the cropped bitmap into upload bytes.
        userInfoSetting = new UserInfoSetting();

        Intent intent = getIntent();
        userFlag = intent.getStringExtra("userFlag");
        // Read-only mode: all required-field markers and the Save button are hidden.
        if ("1".equals(userFlag)) {
            nameAsteriskImg.setVisibility(View.GONE);
            sexAsteriskImg.setVisibility(View.GONE);
            birthdayAsteriskImg.setVisibility(View.GONE);
            addressAsteriskImg.setVisibility(View.GONE);
            heightAsteriskImg.setVisibility(View.GONE);
            weightAsteriskImg.setVisibility(View.GONE);
            lifeAsteriskImg.setVisibility(View.GONE);
            allergyAsteriskImg.setVisibility(View.GONE);
            paceAsteriskImg.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            star_emergency.setVisibility(View.GONE);
        } else {
            nameAsteriskImg.setVisibility(View.VISIBLE);
            sexAsteriskImg.setVisibility(View.GONE);
            birthdayAsteriskImg.setVisibility(View.GONE);
            addressAsteriskImg.setVisibility(View.GONE);
            heightAsteriskImg.setVisibility(View.GONE);
            weightAsteriskImg.setVisibility(View.GONE);
            lifeAsteriskImg.setVisibility(View.GONE);
            allergyAsteriskImg.setVisibility(View.GONE);
            paceAsteriskImg.setVisibility(View.GONE);
            star_emergency.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            userSexMsg.setText(getString(R.string.female));
            userHeightMsg.setText(getString(R.string.female_height));
            userWeightMsg.setText(getString(R.string.female_weight));
            updateAllergy = "allergy-none";
            userAllergyMsg.setText(getString(R.string.allergy_none));
        }
        userModel = (UserModel) intent.getSerializableExtra("userModel");
        // Without a model the seeded defaults stay and the head image keeps whatever the layout
        // shows, since setHeadImg is skipped.
        if (userModel == null) {
            Log.e(TAG, "UserModel  is null");
            return;
        }
        setHeadImg(userModel.imagepath);

        if (!TextUtils.isEmpty(userModel.fullName)) {
            userNameMsg.setText(userModel.fullName);
            updateName = userModel.fullName;
        }
        // Gender 1 shows male and 2 female; any other value leaves the label alone but is still
        // copied into updateSex.
        if (userModel.gender != null) {
            if (userModel.gender == 1) {
                userSexMsg.setText(getString(R.string.male));
            } else if (userModel.gender == 2) {
                userSexMsg.setText(getString(R.string.female));
            }
            updateSex = userModel.gender;
        }

        if (!TextUtils.isEmpty(userModel.dateOfBirth)) {
            userBirthdayMsg.setText(userModel.dateOfBirth);
            updateBirthDay = userModel.dateOfBirth;
        }

        if (!TextUtils.isEmpty(userModel.emergencyContacts)) {
            tv_emergency_number.setText(userModel.emergencyContacts);
            emergencyName = userModel.emergencyContacts;
            emergencyNumber = userModel.emergencyContactsPhone;
        }
        // Builds the address label only when both province and city are present. Example: province
        // "Hebei", city "Shijiazhuang", address "Road 1" gives "Hebei Shijiazhuang Road 1";
        // province and city both "Beijing" with address "Road 1" gives "Beijing Road 1".
        if (!TextUtils.isEmpty(userModel.province) && !TextUtils.isEmpty(userModel.city)) {

            updateProvice = userModel.province;
            updateCity = userModel.city;
            updateAddress = userModel.address;
            StringBuilder builder = new StringBuilder();

            // When province equals city, as for a municipality, the name is shown once.
            if (updateProvice.equals(updateCity)) {
                if (!TextUtils.isEmpty(updateCity)) {
                    builder.append(updateCity);
                }
                if (!TextUtils.isEmpty(updateAddress)) {
                    builder.append(" ");
                    builder.append(updateAddress);
                }
            } else {
                if (!TextUtils.isEmpty(updateProvice)) {
                    // A city that already contains the province name skips the province, so the
                    // label then starts with the single space appended below.
                    if (!updateCity.contains(updateProvice)) {
                        builder.append(updateProvice);

                    }
                }
                if (!TextUtils.isEmpty(updateCity)) {
                    builder.append(" ");
                    builder.append(updateCity);
                }
                if (!TextUtils.isEmpty(updateAddress)) {
                    // The street address is appended only when the city text has no space; for
                    // example, city "P C" with address "X" shows just " P C".
                    if (!updateCity.contains(" ")) {
                        builder.append(" ");
                        builder.append(updateAddress);
                    }
                }
            }
            userAddressMsg.setText(builder.toString());

        }
        if (userModel.height != null) {
            userHeightMsg.setText(String.valueOf(userModel.height));
            updateHeight = userModel.height;
        }
        if (userModel.weight != null) {
            userWeightMsg.setText(String.valueOf(userModel.weight));
            updateWeight = userModel.weight;
        }
        if (!TextUtils.isEmpty(userModel.allergy)) {
            userAllergyMsg.setText(userModel.allergy);
            updateAllergy = userModel.allergy;
        }
        // A missing pacemaker flag counts as not worn.
        updatePaceMaker = userModel.isPaceMaker != null ? userModel.isPaceMaker : false;
        if (updatePaceMaker) {
            userPaceMakerMsg.setText(getString(R.string.already_worn));
        } else {
            userPaceMakerMsg.setText(getString(R.string.not_worn));
        }

        // Missing smoke and drink flags count as false so updateAccount always sends booleans.
        updateSmoke = userModel.smoke != null ? userModel.smoke : false;
        updateDrink = userModel.drink != null ? userModel.drink : false;
        updateSport = userModel.sport;

    }


    /**
     * Loads the head image from BasicService.URL with the path appended as is, with no separator
     * added, rounded with radius 120 and cached in memory and on disk. The default head image
     * shows while loading, for an empty URI or on failure; a null path sets it directly.
     */
    final void setHeadImg(String uri) {
        if (uri != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img).showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img).cacheInMemory(true).cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120)).build();
            ImageLoader.getInstance().displayImage(BasicService.URL + uri, userHeadImg, options);
        } else {
            userHeadImg.setImageResource(R.mipmap.default_head_img);
        }
    }


    /**
     * Sends the full profile in one request under the account id from prefs. Both outcomes finish
     * the activity; with userFlag "2", failure clears the logged-in state and opens LoginActivity,
     * while success sets it and opens MainActivity.
     */
    private void updateAccount() {
        Log.d(TAG, "保存 accountid--" + PrefsHelper.getAccountId(UserMessageActivity.this));

        UserService userService = new UserService(this);
        UserModel userModelEntity = new UserModel();
        userModelEntity.id = Long.valueOf(PrefsHelper.getAccountId(UserMessageActivity.this));

        // Values are taken from the labels so that defaults seeded by init or set by results are
        // saved even if no field was touched.
        updateName = userNameMsg.getText().toString();

        // Any label text other than the female string, including an empty one, is saved as male
        // (1).
        if (getString(R.string.female).equals(userSexMsg.getText().toString())) {
            updateSex = 2;
        } else {
            updateSex = 1;
        }
        updateBirthDay = userBirthdayMsg.getText().toString();
        // The height and weight labels must hold plain integer text here, otherwise
        // Integer.valueOf throws NumberFormatException.
        updateHeight = Integer.valueOf(userHeightMsg.getText().toString());
        updateWeight = Integer.valueOf(userWeightMsg.getText().toString());
        String isPacer = userPaceMakerMsg.getText().toString();
        // When the label matches neither string, updatePaceMaker keeps its current value.
        if (getString(R.string.not_worn).equals(isPacer)) {
            updatePaceMaker = false;
        } else if (getString(R.string.already_worn).equals(isPacer)) {
            updatePaceMaker = true;
        }

        userModelEntity.fullName = updateName;
        userModelEntity.gender = updateSex;
        userModelEntity.dateOfBirth = updateBirthDay;

        // Country is always sent as this fixed value; province, city and address come from the
        // pending fields.
        userModelEntity.country = "中国";
        userModelEntity.province = updateProvice;
        userModelEntity.city = updateCity;
        userModelEntity.address = updateAddress;

        userModelEntity.height = updateHeight;
        userModelEntity.weight = updateWeight;
        userModelEntity.smoke = updateSmoke;
        userModelEntity.drink = updateDrink;
        userModelEntity.sport = updateSportKey;
        userModelEntity.allergy = updateAllergy;
        userModelEntity.isPaceMaker = updatePaceMaker;
        userModelEntity.emergencyContacts = emergencyName;
        userModelEntity.emergencyContactsPhone = emergencyNumber;
        userService.updateUserInfo(userModelEntity, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(UserMessageActivity.class, null, "updateUserInfo", "fail because of:" + message);
                Log.d(TAG, "保存信息失败");
                ToastHelper.showToast(UserMessageActivity.this, message);
                if ("2".equals(userFlag)) {
                    PrefsHelper.setUserState(UserMessageActivity.this, false);
                    Intent intent = new Intent(UserMessageActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "保存信息成功");
                if ("2".equals(userFlag)) {
                    PrefsHelper.setUserState(UserMessageActivity.this, true);
                    Intent intent = new Intent(UserMessageActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

    }

    /**
     * Posts the address; only success writes province and city into the shared model, and failure
     * shows the server message with a failure note.
     */
    final void updateAddress(final String province, final String city, final String address) {
        UserService userService = new UserService(this);
        userService.updateAddress(province, city, address, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(UserMessageActivity.class, null, "updateAddress", "fail because of:" + message);
                ToastHelper.showToast(UserMessageActivity.this, message + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LienBaseApplication.getInstance().getUserModel().province = province;
                LienBaseApplication.getInstance().getUserModel().city = city;
            }
        });
    }

    /**
     * On success the popup is dismissed again and the shared model gets the updateBirthDay field
     * as it stands when the response arrives, not the birth argument.
     */
    final void updateBirth(final String birth) {
        UserService userService = new UserService(this);
        userService.updateBirth(birth, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(UserMessageActivity.class, null, "updateBirth", "fail because of:" + message);
                ToastHelper.showToast(UserMessageActivity.this, message + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                menuBirthWindow.dismiss();
                LienBaseApplication.getInstance().getUserModel().dateOfBirth = updateBirthDay;
            }
        });
    }

    /**
     * On success the flag goes into the shared model and into prefs through PrefsHelper.setPace,
     * and the pacemaker dialog is dismissed.
     */
    final void updatePace(final boolean ispace) {
        UserService userService = new UserService(this);
        userService.updatePace(ispace, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                Log.d(TAG, "Update pace state fail ,state=" + ispace);
                LogUtil.saveLog(UserMessageActivity.class, null, "updatePace", "fail because of:" + message);
                ToastHelper.showToast(UserMessageActivity.this, message + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "Update pace state success ,state=" + ispace);
                LienBaseApplication.getInstance().getUserModel().isPaceMaker = ispace;
                PrefsHelper.setPace(UserMessageActivity.this, ispace);
                paceMakerDialog.dismiss();
            }
        });
    }

    /**
     * Uploads the cropped head bitmap under a loading dialog, after checking the network first. On
     * success the returned path is shown and then saved to the profile by a second request that
     * carries only imagepath.
     */
    private void updatePhoto(Bitmap newHead) {
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.createLoadingDialog(this, getString(R.string.updating_head_photo));
        byte[] bytes = userInfoSetting.bitmapToBytes(newHead);

        userService.uploadImage(bytes, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.saveLog(UserMessageActivity.class, null, "updatePhoto", "fail because of:" + message);
                LoadingDialog.hideLoadingDialog();
                ToastHelper.showToast(UserMessageActivity.this, message + ",头像上传失败");
                Log.d(TAG, "头像上传失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "头像上传成功");
                // The response data is expected to be the image path as a String; any other type
                // throws ClassCastException.
                imagePath = (String) response.data;
                Log.d(TAG, "imagePath*==========" + imagePath);
                // Writes the application's mUserModel field directly, so a null shared model here
                // would throw NullPointerException.
                UserModel userModel = LienBaseApplication.getInstance().mUserModel;
                userModel.imagepath = imagePath;
                setHeadImg(userModel.imagepath);
                UserModel userModelEntity = new UserModel();
                userModelEntity.imagepath = imagePath;
                userService.updateUserInfo(userModelEntity, new ResponseCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onFailure(String s, Throwable throwable) {
                        LogUtil.saveLog(UserMessageActivity.class, null, "updateUserInfo", "fail because of:" + s);
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse httpResponse) {
                        Log.d(TAG, "修改用户信息成功--" + imagePath);
                    }
                });
                // Hidden as soon as the second request is started, without waiting for it; that
                // request's failure is only logged.
                LoadingDialog.hideLoadingDialog();
            }
        });

    }

    /**
     * 裁剪原始的图片
     */
    public void cropRawPhoto(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");

        //下面这个crop=true是设置在开启的Intent中设置可裁剪
        intent.putExtra("crop", "true");
        // aspectX,aspectY是宽高的比例,这里设置的是正方形(长宽比为1:1)
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        intent.putExtra("return-data", false);
        Log.d(TAG, "RESULT==========");
        startActivityForResult(intent, RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled result returns for every request code, so no case below needs to handle
        // cancellation.
        if (resultCode == RESULT_CANCELED) {  //取消操作不做视图更换
            Log.d(TAG, "RESULT_CANCELED==========" );
            return;
        }
        switch (requestCode) {

            case RESULT:
                // A missing or unreadable crop file gives a null bitmap, and then nothing is
                // uploaded.
                Bitmap bt = ImageUtils.decodeBitmap(headCropPath);
                if (bt != null) {

                    // 保存图片到服务器
                    updatePhoto(bt);
                }
                break;

            case GALLERY:
                // A gallery result without data is ignored.
                if (intent == null)
                    return;

                // From Android N the picked URI is turned into a file path and wrapped again
                // through FileProvider. A file outside the provider's configured roots makes
                // getUriForFile throw IllegalArgumentException, which is caught, so no crop
                // starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(UriPathUtils.getPath(getApplicationContext(), intent.getData()));
                    Uri uri = null;
                    try {
                        uri = FileProvider.getUriForFile(getApplicationContext(), LienBaseApplication.getInstance().FILE_PROVIDER, file);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (uri != null) {
                        cropRawPhoto(uri);
                    }
                } else {
                    cropRawPhoto(intent.getData());
                }

                break;

            case CAMERA:
                // The capture file is wrapped through FileProvider on every API level before
                // cropping.
                cropRawPhoto(FileProvider.getUriForFile(getApplicationContext(), LienBaseApplication.getInstance().FILE_PROVIDER, new File(cameraPath)));
                break;
            case RESULT_NAME:
                if (resultCode == RESULT_OK) {
                    updateName = intent.getStringExtra("user_name");
                    userNameMsg.setText(updateName);
                    LienBaseApplication.getInstance().getUserModel().fullName = updateName;
                }
                break;
            case RESULT_SEX:
                if (resultCode == RESULT_OK) {
                    // A missing sex extra counts as male (1).
                    updateSex = intent.getIntExtra("sex", 1);
                    if (updateSex == 1) {
                        userSexMsg.setText(getString(R.string.male));
                        // Height and weight labels switch to the defaults for the chosen sex only
                        // when there is no model or the model lacks height or weight, so stored
                        // measurements are not overwritten.
                        if (userModel==null||userModel.weight==null||userModel.height==null){
                            userWeightMsg.setText(getString(R.string.male_weight));
                            userHeightMsg.setText(getString(R.string.male_height));
                        }
                        LienBaseApplication.getInstance().getUserModel().gender = 1;
                    } else if (updateSex == 2) {
                        userSexMsg.setText(getString(R.string.female));
                        LienBaseApplication.getInstance().getUserModel().gender = 2;
                        if (userModel==null||userModel.weight==null||userModel.height==null){
                       userWeightMsg.setText(getString(R.string.female_weight));
                       userHeightMsg.setText(getString(R.string.female_height));
                   }
                    }
                }
                break;
            case RESULT_HEIGHT:
                if (resultCode == RESULT_OK) {
                    String height = intent.getStringExtra("user_height");
                    // The editor returns height as a string; non-integer text throws
                    // NumberFormatException.
                    updateHeight = Integer.valueOf(height);
                    userHeightMsg.setText(String.valueOf(updateHeight));
                    LienBaseApplication.getInstance().getUserModel().height = updateHeight;
                }
                break;
            case RESULT_WEIGHT:
                if (resultCode == RESULT_OK) {
                    String weight = intent.getStringExtra("user_weight");
                    updateWeight = Integer.valueOf(weight);
                    userWeightMsg.setText(String.valueOf(updateWeight));
                    LienBaseApplication.getInstance().getUserModel().weight = updateWeight;
                }
                break;
            case RESULT_LIFE_STYLE:
                if (resultCode == RESULT_OK) {
                    // The sport label goes to the shared model and the sport key to updateSportKey
                    // for saving; no label on this screen shows lifestyle.
                    updateSmoke = intent.getBooleanExtra("smoke", false);
                    updateDrink = intent.getBooleanExtra("drink", false);
                    updateSport = intent.getStringExtra("sport");
                    updateSportKey = intent.getStringExtra("sport_key");
                    LienBaseApplication.getInstance().getUserModel().smoke = updateSmoke;
                    LienBaseApplication.getInstance().getUserModel().drink = updateDrink;
                    LienBaseApplication.getInstance().getUserModel().sport = updateSport;

                }
                break;
            case RESULT_ALLERGY:
                if (resultCode == RESULT_OK) {
                    String allergyMsg = intent.getStringExtra("result");

                    // This local variable shadows the field; the field changes only when a
                    // non-empty key comes back.
                    String updateAllergy = intent.getStringExtra("result_key");

                    if (!TextUtils.isEmpty(updateAllergy)) {
                        this.updateAllergy = updateAllergy;
                    }

                    // An empty display text leaves both the label and the shared model as they
                    // were.
                    if (!TextUtils.isEmpty(allergyMsg)) {
                        userAllergyMsg.setText(allergyMsg);
                        LienBaseApplication.getInstance().getUserModel().allergy = allergyMsg;
                    }
                }
                break;
            case RESULT_EMERGENCY_CONTACT:
                // Has no RESULT_OK check; the earlier cancel return covers back navigation, but
                // the intent must be non-null here.
                String emergencyNameHere = intent.getStringExtra("Name");
                String emergencyNumberHere = intent.getStringExtra("Number");
                emergencyName = emergencyNameHere;
                emergencyNumber = emergencyNumberHere;
                LienBaseApplication.getInstance().getUserModel().emergencyContacts = emergencyNameHere;
                LienBaseApplication.getInstance().getUserModel().emergencyContactsPhone = emergencyNumberHere;
                tv_emergency_number.setText(emergencyNameHere);
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // Editors get the current label text and userFlag, so their input starts at what this
        // screen shows.
        int id = view.getId();
        if (id == R.id.user_msg_cancel_btn) {
            finish();
        } else if (id == R.id.user_head_layout) {
            // Request code 3 must match the case in permissionSuccess, which opens the head photo
            // chooser.
            requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
        } else if (id == R.id.user_name_layout) {
            Intent intent_name = new Intent(UserMessageActivity.this, UserNameActivity.class);
            intent_name.putExtra("name", userNameMsg.getText().toString());
            intent_name.putExtra("userFlag", userFlag);
            startActivityForResult(intent_name, RESULT_NAME);
        } else if (id == R.id.user_sex_layout) {
            Intent intent_sex = new Intent(UserMessageActivity.this, UserSexActivity.class);
            intent_sex.putExtra("user_sex", userSexMsg.getText().toString());
            intent_sex.putExtra("userFlag", userFlag);
            startActivityForResult(intent_sex, RESULT_SEX);
        } else if (id == R.id.user_birthday_layout) {
            createBirthDialog();
        } else if (id == R.id.user_address_layout) {
            chooseAddress();
        } else if (id == R.id.fl_emergency_number) {
            Intent emergency_intent = new Intent(UserMessageActivity.this, EmergencyContactActivity.class);
            emergency_intent.putExtra("Name", emergencyName);
            emergency_intent.putExtra("Number", emergencyNumber);
            emergency_intent.putExtra("userFlag", userFlag);
            startActivityForResult(emergency_intent, RESULT_EMERGENCY_CONTACT);
        } else if (id == R.id.user_height_layout) {
            Intent intent_height = new Intent(UserMessageActivity.this, UserHeightActivity.class);
            intent_height.putExtra("height", userHeightMsg.getText().toString());
            intent_height.putExtra("userFlag", userFlag);
            startActivityForResult(intent_height, RESULT_HEIGHT);
        } else if (id == R.id.user_weight_layout) {
            Intent intent_weight = new Intent(UserMessageActivity.this, UserWeightActivity.class);
            intent_weight.putExtra("weight", userWeightMsg.getText().toString());
            intent_weight.putExtra("userFlag", userFlag);
            startActivityForResult(intent_weight, RESULT_WEIGHT);
        } else if (id == R.id.user_life_style_layout) {
            Intent intent_lifestyle = new Intent(UserMessageActivity.this, UserLifeStyleActivity.class);
            // Reads the shared model so the lifestyle editor starts from the latest values, and
            // keeps it in userModel afterwards.
            userModel = LienBaseApplication.getInstance().getUserModel();
            if (userModel != null) {
                intent_lifestyle.putExtra("smoke", userModel.smoke);
                intent_lifestyle.putExtra("drink", userModel.drink);
                intent_lifestyle.putExtra("sport", userModel.sport);
            }
            intent_lifestyle.putExtra("userFlag", userFlag);
            startActivityForResult(intent_lifestyle, RESULT_LIFE_STYLE);
        } else if (id == R.id.user_allergy_layout) {
            Intent intent_allergy = new Intent(UserMessageActivity.this, AllergyActivity.class);
            intent_allergy.putExtra("allergy", userAllergyMsg.getText().toString());
            intent_allergy.putExtra("userFlag", userFlag);
            startActivityForResult(intent_allergy, RESULT_ALLERGY);
        } else if (id == R.id.user_pace_maker_layout) {
            createPaceDialog();
        } else if (id == R.id.save) {
            // The name is the only field checked before saving.
            if (TextUtils.isEmpty(userNameMsg.getText().toString())) {
                ToastHelper.showToast(this, getString(R.string.enter_name));
                return;
            }
            updateAccount();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_message_layout);
        cancelBtn = (ImageView) findViewById(R.id.user_msg_cancel_btn);
        useHeadLayout = (FrameLayout) findViewById(R.id.user_head_layout);
        userNameLayout = (FrameLayout) findViewById(R.id.user_name_layout);
        userSexLayout = (FrameLayout) findViewById(R.id.user_sex_layout);
        userBirthdayLayout = (FrameLayout) findViewById(R.id.user_birthday_layout);
        userAddressLayout = (FrameLayout) findViewById(R.id.user_address_layout);
        userHeightLayout = (FrameLayout) findViewById(R.id.user_height_layout);
        userWeightLayout = (FrameLayout) findViewById(R.id.user_weight_layout);
        userLifeStyleLayout = (FrameLayout) findViewById(R.id.user_life_style_layout);
        userAllergyLayout = (FrameLayout) findViewById(R.id.user_allergy_layout);
        userSleepQualityLayout = (FrameLayout) findViewById(R.id.user_sleep_quality_layout);
        userPaceMakerLayout = (FrameLayout) findViewById(R.id.user_pace_maker_layout);

        userHeadImg = (ImageView) findViewById(R.id.user_head_img);
        userNameMsg = (TextView) findViewById(R.id.user_name_msg);
        userSexMsg = (TextView) findViewById(R.id.user_sex_msg);
        userBirthdayMsg = (TextView) findViewById(R.id.user_birthday_msg);
        userAddressMsg = (TextView) findViewById(R.id.user_address_msg);
        userHeightMsg = (TextView) findViewById(R.id.user_height_msg);
        userWeightMsg = (TextView) findViewById(R.id.user_weight_msg);
        userAllergyMsg = (TextView) findViewById(R.id.user_allergy_msg);
        userSleepQualityMsg = (TextView) findViewById(R.id.user_sleep_quality_msg);
        userPaceMakerMsg = (TextView) findViewById(R.id.user_pace_maker_msg);

        nameAsteriskImg = (TextView) findViewById(R.id.name_asterisk_img);
        sexAsteriskImg = (TextView) findViewById(R.id.sex_asterisk_img);
        birthdayAsteriskImg = (TextView) findViewById(R.id.birthday_asterisk_img);
        addressAsteriskImg = (TextView) findViewById(R.id.address_asterisk_img);
        heightAsteriskImg = (TextView) findViewById(R.id.height_asterisk_img);
        weightAsteriskImg = (TextView) findViewById(R.id.weight_asterisk_img);
        lifeAsteriskImg = (TextView) findViewById(R.id.life_asterisk_img);
        allergyAsteriskImg = (TextView) findViewById(R.id.allergy_asterisk_img);
        paceAsteriskImg = (TextView) findViewById(R.id.pace_asterisk_img);

        fl_emergency_number = (FrameLayout) findViewById(R.id.fl_emergency_number);
        tv_emergency_number = (TextView) findViewById(R.id.tv_emergency_number);

        star_emergency = (TextView) findViewById(R.id.star_emergency);
        save = (TextView) findViewById(R.id.save);
        cancelBtn.setOnClickListener(this);
        useHeadLayout.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        userSexLayout.setOnClickListener(this);
        userBirthdayLayout.setOnClickListener(this);
        userAddressLayout.setOnClickListener(this);
        userHeightLayout.setOnClickListener(this);
        userWeightLayout.setOnClickListener(this);
        userLifeStyleLayout.setOnClickListener(this);
        userAllergyLayout.setOnClickListener(this);
        userSleepQualityLayout.setOnClickListener(this);
        userPaceMakerLayout.setOnClickListener(this);
        save.setOnClickListener(this);
        fl_emergency_number.setOnClickListener(this);

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume-------" );
        if (updatePaceMaker) {
            userPaceMakerMsg.setText(getString(R.string.already_worn));

        } else {
            userPaceMakerMsg.setText(getString(R.string.not_worn));
        }
    }

    /**
     * Handles the three chooser rows. Camera and gallery first set imageCropUri to the crop file,
     * and camera also sets imageUri, each only when external storage is available; every branch
     * dismisses the dialog.
     */
    class HeadPortraitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.camera_txt) {
                if (ImageUtils.isExternalStorageAvailable()) {
                    ImageUtils.prepareHeadDir();
                    File file = new File(cameraPath);
                    imageUri = Uri.fromFile(file);
                    File file1 = new File(headCropPath);
                    imageCropUri = Uri.fromFile(file1);
                }
                choseHeadImageFromCameraCapture();
                headPortraitDialog.dismiss();
            } else if (id == R.id.from_gallery_txt) {
                if (ImageUtils.isExternalStorageAvailable()) {
                    ImageUtils.prepareHeadDir();
                    File file = new File(headCropPath);
                    imageCropUri = Uri.fromFile(file);
                }
                choseHeadImageFromGallery();
                headPortraitDialog.dismiss();
            } else if (id == R.id.cancel_txt) {
                headPortraitDialog.dismiss();
            }
        }
    }

    @Override
    public void permissionSuccess(int code) {
        super.permissionSuccess(code);
        // Only code 3, the camera permission asked for by the head row, is handled here.
        switch (code) {
            case 3:
                setHeadPortrait();
                break;
        }
    }

    public void setHeadPortrait() {
        // A new dialog is built on every call using the SetHeadPortraitDialog style.
        headPortraitDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        headPortraitDialog.show();
        // The content is set after show() because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier.
        headPortraitDialog.getWindow().setContentView(R.layout.dialog_set_head_portrait_layout);
        headPortraitDialog.getWindow().setGravity(Gravity.BOTTOM);
        Display display = headPortraitDialog.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = headPortraitDialog.getWindow().getAttributes();
        // Widens the window to the full display width so the chooser spans the bottom edge.
        params.width = display.getWidth();
        headPortraitDialog.getWindow().setAttributes(params);
        headPortraitDialog.setCanceledOnTouchOutside(true);
        headPortraitDialog.getWindow().findViewById(R.id.camera_txt)
                .setOnClickListener(new HeadPortraitClickListener());
        headPortraitDialog.getWindow().findViewById(R.id.from_gallery_txt)
                .setOnClickListener(new HeadPortraitClickListener());
        headPortraitDialog.getWindow().findViewById(R.id.cancel_txt).setOnClickListener(new HeadPortraitClickListener());
    }

}
