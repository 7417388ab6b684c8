/*
 * Runs one RxJava chain, built in onCreate, that picks an image source, optionally crops the
 * image, resolves it to a file, optionally uploads it, and then returns a result intent and
 * finishes. The intent extras read first decide which of these stages run. The camera, gallery and
 * crop stages start other activities and wait on subjects that onActivityResult completes. The
 * upload stage waits on uploadSubject, which the FpTokenLoader listener callbacks complete. The
 * success and failure handlers build the result from fields set along the way (imageUri,
 * uploadedUrl, errorInfo, uploadErrorCode) and may show a popup before finishing.
 */
package com.netease.bluebox.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.netease.bluebox.AppContext;
import com.netease.bluebox.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import unnamed.CommonUtils;
import unnamed.DialogHelper;
import unnamed.FpTokenLoader;
import unnamed.ImageHelper;
import unnamed.ToastUtils;

public class UploadImageActivity extends BaseActivity
    implements FpTokenLoader.Listener {

  public static final String PARAM_ENABLE_TAKE_PHOTO = "enable_take_photo";
  public static final String PARAM_ENABLE_CHOOSE_PIC = "enable_choose_pic";
  public static final String PARAM_ENABLE_CROP = "enable_crop";
  public static final String PARAM_ENABLE_UPLOAD = "enable_upload";
  public static final String PARAM_ENABLE_POPUP = "enable_popup";

  public static final String PARAM_CROP_X = "crop_x";
  public static final String PARAM_CROP_Y = "crop_y";
  public static final String PARAM_OUTPUT_PATH = "out_put_file_path";
  public static final String PARAM_POPUP_SUCCESS_TEXT = "success_popup_text";
  public static final String PARAM_POPUP_FAIL_TEXT = "fail_popup_text";
  public static final String PARAM_ORIGIN_IMAGE = "preset_image_uri";

  public static final String RESULT_UPLOAD_URL = "upload_image_url";
  public static final String RESULT_IMAGE_URI = "out_put_image_uri";
  public static final String RESULT_UPLOAD_ERROR_CODE = "upload_error_code";
  public static final String RESULT_ERROR_INFO = "error_info";
  /**
   * These request codes are also the source choice emitted by createSourceObservable. They must
   * stay distinct from Activity.RESULT_OK (-1), which selects the preset image instead.
   */
  private static final int REQUEST_FROM_CAMERA = 1002;
  private static final int REQUEST_FROM_GALLERY = 1001;
  private static final int REQUEST_CROP_IMAGE = 1003;

  private boolean enableTakePhoto = false;
  private boolean enableChoosePic = true;
  private boolean enableCrop = false;
  private boolean enableUpload = false;
  private boolean enablePopup = false;

  private int cropX = -1;
  private int cropY = -1;

  private Uri imageUri; //最终输出的图片uri，可能为拍摄照片、相册选取或裁剪后的图片
  private Uri captureUri; //临时存放拍摄照片的uri
  private Uri cropUri; //临时存放裁剪图片的uri
  private String uploadedUrl; //上传后的图片地址
  private String errorInfo; //上传或其他过程抛出的错误信息
  private int uploadErrorCode = -999999; //上传错误码，无错误则为该固定负值
  private String outputFilePath = null; //自定义的输出文件路径
  private Uri presetUri; //外部指定的原图地址

  private String successPopupText = null;
  private String failPopupText = null;
  /**
   * Either list-dialog action clears this before the dialog is dismissed, so the dismiss listener
   * raises a cancel error only when no item was picked.
   */
  private boolean awaitingChoice = true;

  /**
   * All three subjects are one-shot: each branch that feeds them ends with onCompleted or onError,
   * so the chain can run only once per activity instance. SerializedSubject serializes calls that
   * arrive from different callbacks.
   */
  private Subject<Uri, Uri> pickSubject = new SerializedSubject<>(PublishSubject.<Uri>create());
  /**
   * cropImage and uploadImage can emit an error before their subject is returned and subscribed.
   * ReplaySubject hands that terminal event to the late subscriber, so the error still reaches
   * onUploadFailure.
   */
  private Subject<Uri, Uri> cropSubject = new SerializedSubject<>(ReplaySubject.<Uri>create());
  private Subject<String, String> uploadSubject = new SerializedSubject<>(ReplaySubject.<String>create());

  @Override
  protected String getPageName() {
    return "UploadImage";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before the chain is built, because createSourceObservable reads the enable flags at
    // build time.
    readIntent();

    // Example with gallery only, no crop and no upload: just(1001) opens the picker and waits on
    // pickSubject. The picked uri then passes through unchanged, toFile checks the file,
    // just(null) follows, and onUploadSuccess runs with a null url.
    createSourceObservable()
        .flatMap(new Func1<Integer, Observable<Uri>>() {
          @Override
          public Observable<Uri> call(Integer resultCode) {
            return selectSource(resultCode);
          }

          Observable<Uri> selectSource(Integer resultCode) {
            Observable<Uri> observable;

            if (resultCode == REQUEST_FROM_GALLERY) {
              ImageHelper.pickImageFromActivity(UploadImageActivity.this, REQUEST_FROM_GALLERY);
              observable = pickSubject;
            } else if (resultCode == REQUEST_FROM_CAMERA) {
              openCamera();
              observable = pickSubject;
            } else if ((resultCode == Activity.RESULT_OK) && (presetUri != null)) {
              observable = Observable.just(presetUri);
            } else {
              observable = Observable.error(new Throwable("no picture source"));
            }
            return observable;
          }
        })
        .flatMap(new Func1<Uri, Observable<Uri>>() {
          @Override
          public Observable<Uri> call(Uri uri) {
            return cropIfNeeded(uri);
          }

          Observable<Uri> cropIfNeeded(Uri uri) {
            Observable<Uri> observable;
            if (enableCrop) {
              cropImage(uri);
              observable = cropSubject;
            } else {
              observable = Observable.just(uri);
            }
            return observable;
          }
        })
        .map(new Func1<Uri, File>() {
          @Override
          public File call(Uri uri) {
            return toFile(uri);
          }

          File toFile(Uri uri) {
            // The uri is recorded before the file check, so a failure result still carries
            // RESULT_IMAGE_URI.
            imageUri = uri;
            File file = CommonUtils.uriToFile(uri);
            if ((file == null) || !file.exists()) {
              // Exceptions.propagate wraps this plain Throwable in a RuntimeException. The
              // errorInfo seen in onUploadFailure is therefore the wrapper's message,
              // "java.lang.Throwable: no image file", not just "no image file".
              throw Exceptions.propagate(new Throwable("no image file"));
            }
            return file;
          }
        })
        .flatMap(new Func1<File, Observable<String>>() {
          @Override
          public Observable<String> call(File file) {
            return uploadIfNeeded(file);
          }

          Observable<String> uploadIfNeeded(File file) {
            if (enableUpload) {
              return uploadImage(file);
            } else {
              // Emits one null item, so the success handler still runs and buildResultIntent
              // leaves out RESULT_UPLOAD_URL.
              return Observable.just(null);
            }
          }
        })
        .subscribe(onUploadSuccess, onUploadFailure);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Routes each result to the subject its stage is waiting on. Every branch ends that subject,
    // either successfully or with a cancel error.
    switch (requestCode) {
      case REQUEST_FROM_GALLERY:
        if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) {
          pickSubject.onNext(data.getData());
          pickSubject.onCompleted();
        } else {
          pickSubject.onError(new Throwable("选择图片取消或出错"));
        }
        break;
      case REQUEST_FROM_CAMERA:
        if ((resultCode == Activity.RESULT_OK) && (captureUri != null)) {
          pickSubject.onNext(captureUri);
          pickSubject.onCompleted();
        } else {
          pickSubject.onError(new Throwable("拍照取消或出错"));
        }
        break;
      case REQUEST_CROP_IMAGE:
        if (resultCode == Activity.RESULT_OK) {
          // The returned data is not read, because cropImage already sent the crop output to
          // cropUri through EXTRA_OUTPUT.
          cropSubject.onNext(cropUri);
          cropSubject.onCompleted();
        } else {
          cropSubject.onError(new Throwable("取消裁剪"));
        }
    }
  }

  private void readIntent() {
    Intent intent = getIntent();
    // With no intent, the field initializers stay in effect: gallery only, with no crop, upload or
    // popup.
    if (intent != null) {
      enableTakePhoto = intent.getBooleanExtra(PARAM_ENABLE_TAKE_PHOTO, false);
      enableChoosePic = intent.getBooleanExtra(PARAM_ENABLE_CHOOSE_PIC, true);
      enableCrop = intent.getBooleanExtra(PARAM_ENABLE_CROP, false);
      enableUpload = intent.getBooleanExtra(PARAM_ENABLE_UPLOAD, false);
      enablePopup = intent.getBooleanExtra(PARAM_ENABLE_POPUP, false);

      cropX = intent.getIntExtra(PARAM_CROP_X, -1);
      cropY = intent.getIntExtra(PARAM_CROP_Y, -1);

      outputFilePath = intent.getStringExtra(PARAM_OUTPUT_PATH);

      String originUri = intent.getStringExtra(PARAM_ORIGIN_IMAGE);
      if (!CommonUtils.isEmpty(originUri)) {
        presetUri = Uri.parse(originUri);
      }

      successPopupText = intent.getStringExtra(PARAM_POPUP_SUCCESS_TEXT);
      failPopupText = intent.getStringExtra(PARAM_POPUP_FAIL_TEXT);
    }
  }

  private Intent buildResultIntent() {
    // Starts from a copy of the launching intent, so the caller's own extras come back together
    // with the result extras below.
    Intent intent = new Intent(getIntent());

    if (errorInfo != null) {
      intent.putExtra(RESULT_ERROR_INFO, errorInfo);
    }

    // Compares against the same sentinel as the field's initial value, so the code is added only
    // after onFailure has stored a real one.
    if (uploadErrorCode != -999999) {
      intent.putExtra(RESULT_UPLOAD_ERROR_CODE, uploadErrorCode);
    }

    if (!CommonUtils.isEmpty(uploadedUrl)) {
      intent.putExtra(RESULT_UPLOAD_URL, uploadedUrl);
    }

    if (imageUri != null) {
      intent.putExtra(RESULT_IMAGE_URI, imageUri.toString());
      intent.setData(imageUri);
    }
    return intent;
  }

  Observable<Integer> createSourceObservable() {
    Observable<Integer> observable;

    // Maps the flags to one emitted value. Both enabled shows a chooser dialog, gallery only emits
    // 1001, camera only emits 1002, and neither emits RESULT_OK for the preset-image path.
    if (enableChoosePic && enableTakePhoto) {
      observable = Observable.create(new Observable.OnSubscribe<Integer>() {
        @Override
        public void call(Subscriber<? super Integer> subscriber) {
          subscribeToPicker(subscriber);
        }

        void subscribeToPicker(final Subscriber<? super Integer> subscriber) {
          List<String> topicList = Arrays.asList(
              getResources().getStringArray(R.array.avatar_select));
          List<View.OnClickListener> actionList = new ArrayList<>();

          // The actions are added camera first, then gallery, and are passed to the list dialog in
          // that order next to the entries of the string array.
          actionList.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              awaitingChoice = false;
              subscriber.onNext(REQUEST_FROM_CAMERA);
              subscriber.onCompleted();
            }
          });
          actionList.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              awaitingChoice = false;
              subscriber.onNext(REQUEST_FROM_GALLERY);
              subscriber.onCompleted();
            }
          });

          DialogHelper
              .showListDialog(UploadImageActivity.this, "", topicList, actionList)
              .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  if (awaitingChoice) {
                    subscriber.onError(new Throwable("取消选择"));
                  }
                }
              });
        }
      });
    } else if (enableChoosePic && !enableTakePhoto) {
      observable = Observable.just(REQUEST_FROM_GALLERY);
    } else {
      if (!enableChoosePic && enableTakePhoto) {
        observable = Observable.just(REQUEST_FROM_CAMERA);
      } else {
        observable = Observable.just(Activity.RESULT_OK);
      }
    }

    return observable;
  }

  private void openCamera() {
    PackageManager pm = getPackageManager();
    // A device without a camera is reported through pickSubject, so it ends the chain like a
    // cancelled capture.
    if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      pickSubject.onError(new Throwable("no camera permission"));
      return;
    }

    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // 确保android设备上可用的相机活动
    if (captureIntent.resolveActivity(pm) != null) {
      // Without cropping, the photo is written straight to the caller's output path. With cropping
      // it goes to a cache file, because cropImage writes the final image to outputFilePath.
      if (!enableCrop && !CommonUtils.isEmpty(outputFilePath)) {
        captureUri = Uri.fromFile(new File(outputFilePath));
      } else {
        File dir = AppContext.getInstance().getExternalCacheDir();
        // The millisecond timestamp keeps each capture file name distinct, for example
        // capture_cache_ followed by the current epoch millis.
        captureUri = Uri.fromFile(new File(dir, "capture_cache_" + new Date().getTime()));
      }
      captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
      startActivityForResult(captureIntent, REQUEST_FROM_CAMERA);
    } else {
      pickSubject.onError(new Throwable("resolveActivity error"));
    }
  }

  //调用系统api裁剪图片
  private void cropImage(Uri imageUri) {
    // A null uri fails through cropSubject, so the chain gets an error instead of waiting on a
    // crop that never starts.
    if (imageUri == null) {
      cropSubject.onError(new Throwable("crop image uri is null"));
      return;
    }

    File dir = AppContext.getInstance().getExternalCacheDir();
    File file;
    if (CommonUtils.isEmpty(outputFilePath)) {
      String filename = "crop_cache_" + new java.util.Date().getTime();
      file = new File(dir, filename);
    } else {
      file = new File(outputFilePath);
    }
    cropUri = Uri.fromFile(file);

    Intent cropIntent = new Intent("com.android.camera.action.CROP");
    cropIntent.setDataAndType(imageUri, "image/*");
    cropIntent.putExtra("crop", "true");
    // Aspect extras are sent only for positive values, so the default of -1 leaves the aspect
    // ratio to the crop activity.
    if (cropX > 0) {
      cropIntent.putExtra("aspectX", cropX);
    }
    if (cropY > 0) {
      cropIntent.putExtra("aspectY", cropY);
    }
    cropIntent.putExtra("noFaceDetection", true);
    // With return-data false, the cropped image is read from the cropUri file rather than from the
    // result intent.
    cropIntent.putExtra("return-data", false);
    cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
    startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
  }

  private Observable uploadImage(File imageFile) {
    // A valid file starts the loader with this activity as listener; onSuccess and onFailure later
    // complete uploadSubject.
    if ((imageFile != null) && imageFile.exists()) {
      FpTokenLoader loader = FpTokenLoader.getInstance();
      loader.load(imageFile, this, this, 0);
    } else {
      uploadSubject.onError(new Throwable("待上传图片为空"));
    }
    return uploadSubject;
  }

  private void finishWithPopup(final boolean success) {
    // A default success text is supplied only when an upload happened. The fail text falls back to
    // the stored error message.
    if (enableUpload && CommonUtils.isEmpty(successPopupText)) {
      successPopupText = "图片上传成功";
    }

    if (CommonUtils.isEmpty(failPopupText)) {
      failPopupText = errorInfo;
    }

    Observable.create(new Observable.OnSubscribe<Void>() {
      @Override
      public void call(Subscriber<? super Void> subscriber) {
        showResultPopup(subscriber);
      }

      void showResultPopup(final Subscriber<? super Void> subscriber) {
        String popupText;
        if (success) {
          popupText = successPopupText;
        } else {
          popupText = failPopupText;
        }

        // With no text there is no popup, and the activity finishes at once through the same
        // subscriber.
        if (CommonUtils.isEmpty(popupText)) {
          subscriber.onNext(null);
          subscriber.onCompleted();
        } else {
          ToastUtils.DialogCallback callback = new ToastUtils.DialogCallback() {
            @Override
            public void onDismiss() {
              subscriber.onNext(null);
              subscriber.onCompleted();
            }
          };

          if (success) {
            ToastUtils.showPopup(UploadImageActivity.this, popupText, callback);
          } else {
            ToastUtils.showErrorPopup(UploadImageActivity.this, popupText, callback);
          }
        }
      }
    })
        .subscribe(new Action1<Void>() {
          @Override
          public void call(Void aVoid) {
            finish();
            overridePendingTransition(-1, -1);
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            finish();
            overridePendingTransition(-1, -1);
          }
        });
  }

  Action1<String> onUploadSuccess = new Action1<String>() {
    @Override
    public void call(String s) {
      handleSuccess(s);
    }

    public void handleSuccess(String url) {
      uploadedUrl = url;
      // The result is set before finishing, so it is in place whether or not a popup is shown
      // first.
      setResult(Activity.RESULT_OK, buildResultIntent());
      if (enablePopup) {
        finishWithPopup(true);
      } else {
        finish();
        overridePendingTransition(-1, -1);
      }
    }

  };

  Action1<Throwable> onUploadFailure = new Action1<Throwable>() {
    @Override
    public void call(Throwable throwable) {
      handleFailure(throwable);
    }

    public void handleFailure(Throwable throwable) {
      // Cancellation, a missing file and an upload error all arrive here. The caller gets
      // RESULT_CANCELED with error_info set to the message.
      errorInfo = throwable.getMessage();
      setResult(Activity.RESULT_CANCELED, buildResultIntent());
      if (enablePopup) {
        finishWithPopup(false);
      } else {
        finish();
        overridePendingTransition(-1, -1);
      }
    }

  };

  @Override
  public void onSuccess(int requestCode, String url) {
    uploadSubject.onNext(url);
    uploadSubject.onCompleted();
  }

  @Override
  public void onFailure(int requestCode, int errorCode) {
    // The code is stored before the error is raised, so buildResultIntent includes it. For
    // example, errorCode 500 gives the message 上传图片失败[500].
    uploadErrorCode = errorCode;
    uploadSubject.onError(new Throwable("上传图片失败[" + errorCode + "]"));
  }

}
