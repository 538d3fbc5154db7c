/*
 * Shows a live camera preview inside a uni-app component and drives the android.hardware.Camera
 * API for photos, video, flash, zoom and focus. Surface callbacks, the permission result and most
 * settings calls reopen the camera through initCamera_isUnlock. That method releases the old
 * camera, applies the stored flash, rotation, size and quality fields, then starts the preview on
 * the stored SurfaceHolder. captureImage decodes, rotates and returns each shot on a worker thread
 * as base64, a saved file or both. startVideoCapture reopens the camera unlocked and hands it to a
 * MediaRecorder. stopVideoCapture, onInfo and onError end the recording and answer the stored
 * video callback.
 */
package uni.dcloud.io.kj_camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the SurfaceView's holder callback and as the MediaRecorder's info and error
 * listener, so surface lifetime and recorder events both route into the methods below.
 */
public class CameraWXComponent extends UniComponent<LinearLayout> implements
		SurfaceHolder.Callback,
		MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener
{
	private Context mContext;
	private Camera mCamera;//声明相机
	private int mOpenId;//打开相机id 默认0后置相机 1前置相机
	/**
	 * Fixed preview orientation in degrees as a string; while null, the orientation is computed
	 * from the camera and screen rotation on each reopen.
	 */
	private String mDisplayOrientation;
	/**
	 * Rotation override in degrees as a string, set by setRotation; when non-null getRotation
	 * parses and returns it instead of deriving one, so it drives photo rotation and the video
	 * orientation hint.
	 */
	private String initRotation;
	/**
	 * Value for the camera's jpeg-quality parameter, applied on each reopen and changed through
	 * android_setCameraParams.
	 */
	private int jpegQuality = 100;
	private HashMap initDic;

	//设置相机参数
	private int picSizeWidth; //拍照大小宽
	/**
	 * Requested picture and preview dimensions; 0 means the size picked from the screen ratio is
	 * used for that dimension.
	 */
	private int picSizeHeight; //拍照大小高
	private int preSizeWidth; //预览大小宽
	private int preSizeHeight; //预览大小高

	/**
	 * Picture and preview sizes last applied by setCameraParams, whether requested or picked
	 * automatically.
	 */
	private int oldPicSizeWidth;
	private int oldPicSizeHeight;
	private int oldPreSizeWidth;
	private int oldPreSizeHeight;

	/**
	 * Flash mode string passed to Camera.Parameters; kept across reopens, so a new camera starts
	 * with the last mode set.
	 */
	private String mFlashMode = "off";

	/**
	 * Holder of the preview surface, set by the surface callbacks; the camera preview and the
	 * recorder both draw to it.
	 */
	private SurfaceHolder mSurfaceHolder;
	public CameraWXComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
		super(uniSDKInstance, parent, type, basicComponentData);
	}


	public CameraWXComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
		super(uniSDKInstance, parent, basicComponentData);
	}

	@Override
	protected LinearLayout initComponentHostView(Context context) {
		// Kept for permission checks and for casts to Activity when requesting permissions and
		// reading the screen rotation, so the host context must be an Activity.
		mContext = context;

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setBackgroundColor(Color.YELLOW);  //背景颜色
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);//布局参数
		linearLayout.setLayoutParams(params);
		SurfaceView surfaceView = new SurfaceView(context);
		surfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		// PUSH_BUFFERS is the surface type camera previews needed on older Android versions; newer
		// ones set it automatically.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().addCallback(this); //设置相机回调
		surfaceView.getHolder().setKeepScreenOn(true); //保持屏幕长亮
		// Permission is asked with request code 100 so onRequestPermissionsResult can open the
		// camera once granted; when already granted, surfaceCreated opens it.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions( (Activity) context, new String[]{Manifest.permission.CAMERA},100);
		}
		linearLayout.addView(surfaceView);

		// A tap on the preview only refocuses; photos are taken through captureImage.
		surfaceView.setOnClickListener(view -> onTakePicture());
		return linearLayout;
	}

	/**
	 * 权限回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only code 100, used by every permission request here, is handled, and a grant of the
		// first permission reopens the camera. Audio requests also use 100, so a granted
		// microphone request reopens the camera too.
		switch (requestCode) {
			case 100:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						initCamera();
					}
				}
				break;
		}
	}




	/*****************************拍照等其它操作**********************************************/



	/**
	 * 获取文件名称
	 */
	public String  getFileName(){
		// Gives a 17-digit timestamp down to milliseconds in the device time zone, used as the
		// base name of photos and videos.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS"); // 格式化时间
		return dateFormat.format(new java.util.Date());
	}



	/**
	 * 保存照片
	 */
	public boolean saveBitmap(Bitmap base_bitmap, String dirPath, String fileName, String format, int quality){
		boolean isSave = false;
		try {
			// Missing parent directories are created first; if that fails, opening the stream
			// throws FileNotFoundException and the method returns false.
			File appDir = new File(dirPath);
			if (!appDir.exists()) {
				appDir.mkdirs();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(dirPath, fileName)));
			// Any format other than png is written as JPEG; PNG is lossless, so quality only
			// affects the JPEG branch.
			if("png".equals(format)){
				isSave = base_bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
			}else {
				isSave = base_bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			}
			bos.flush();
			bos.close();
		} catch (
				FileNotFoundException e) {
			e.printStackTrace();
		} catch (
				IOException e) {
			e.printStackTrace();
		}
		// True only when compress reported success; I/O failures are logged and give false.
		return isSave;
	}

	/**
	 * 旋转图片，使图片保持正确的方向。
	 *
	 * @param originalBitmap 原始图片
	 * @return 旋转后的图片
	 */
	public Bitmap rotaingBitmap(Bitmap originalBitmap) {
		// Portrait here means screen rotation 0. A landscape screen turns a portrait bitmap by 90
		// degrees; a portrait screen turns a landscape bitmap by 270 for a front camera and 90
		// otherwise. A bitmap already matching the screen shape is returned unchanged.
		boolean isPortrait = getDisplayRotation((Activity)mContext) == 0;
		if (!isPortrait) {

			if(originalBitmap.getWidth() < originalBitmap.getHeight()){
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
			}
		}else{
			// Example: a back camera frame of 4000x3000 on an upright screen becomes 3000x4000
			// after the 90 degree turn.
			if(originalBitmap.getWidth() > originalBitmap.getHeight()){
				Matrix matrix = new Matrix();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(mOpenId, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					matrix.postRotate(270);
				}else{
					matrix.postRotate(90);
				}
				return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
			}
		}
		return originalBitmap;
	}


	/**
	 * bitmap 转base64
	 */
	public String bitmapToBase64(Bitmap bitmap) {
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			// A null bitmap, e.g. from a failed decode, gives a null result, which captureImage
			// reports as a base64 error.
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// Always JPEG at quality 100, whatever format and quality captureImage was given.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				// DEFAULT flags break the output into lines of at most 76 characters.
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}


	/***************************************************************************/

	@UniJSMethod
	public void initCamera(){
		// Reopens the camera locked, the mode used for preview and photos.
		initCamera_isUnlock(false);
	}

	@UniJSMethod
	public void setRotation(String rotation)
	{
		try {
			// The string is stored as is and only parsed by getRotation when the camera reopens
			// next.
			initRotation = rotation;
		} catch (Exception e) {
			e.printStackTrace();
		}
		initCamera(); // 重新开启相机
	}

	@UniJSMethod
	public float readPictureDegree(JSONObject dicJson){
		float degree  = 0.0f;
		try {
			// Reads the EXIF orientation of the file named by the path key and converts it to
			// degrees.
			ExifInterface exifInterface = new ExifInterface((String)dicJson.get("path"));
			int result = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			switch (result){
				case ExifInterface.ORIENTATION_NORMAL:
					degree =0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree =90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree=270;
					break;
				// Mirrored and transposed orientations, and unreadable files, fall through to 0.
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return degree;
	}

	@UniJSMethod
	public void captureImage(JSONObject params,UniJSCallback callback,UniJSCallback base64Callback){
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			try {
				// A missing or empty format becomes png, and a missing or non-positive quality
				// becomes 100, since fastjson's getIntValue gives 0 for a missing key.
				String savePath = params.getString("savePath");
				String format = params.getString("format");
				format = TextUtils.isEmpty(format) ? "png" : format;
				int quality = params.getIntValue("quality");
				quality = quality <= 0 ? 100 : quality;
				// Copies into effectively final locals so the anonymous callbacks below can
				// capture them.
				String finalSavePath = savePath;
				String finalFormat = format;
				int finalQuality = quality;
				// No shutter or raw callbacks are passed; only the JPEG data arrives in
				// onPictureTaken.
				mCamera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {

						// Decoding, rotation, encoding and file writing run on a new thread so the
						// camera callback returns quickly.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = null;
								try {
									// A decode failure leaves bitmap null; both callbacks then
									// still fire, each with an error.
									bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
									bitmap = rotaingBitmap(bitmap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Base64 is sent before the file is written; both callbacks use
								// invokeAndKeepAlive so they stay usable for later captures.
								if(base64Callback != null){
									String base64 = bitmapToBase64(bitmap);
									if(base64 != null){
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("base64", base64);
										jsonObject.put("error", "");
										base64Callback.invokeAndKeepAlive(jsonObject);
									}else{
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("base64", "");
										jsonObject.put("error", "获取base64错误");
										base64Callback.invokeAndKeepAlive(jsonObject);
									}
								}

								if (callback != null) {
									String errorString = "";
									String filePath = "";
									try {
										// The file lands at savePath/<timestamp>.<format>, and
										// filePath is returned only when saveBitmap succeeds. A
										// null bitmap throws inside saveBitmap and is reported as
										// a save error.
										String fileName = getFileName() + "." + finalFormat;
										if (saveBitmap(bitmap, finalSavePath, fileName, finalFormat, finalQuality)) { // 保存图片
											filePath = finalSavePath + "/" + fileName;
										} else {
											errorString = "保存图片错误";
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorString = "保存图片错误";
									}

									JSONObject jsonObject = new JSONObject();
									jsonObject.put("filePath", filePath);
									jsonObject.put("error", errorString);
									callback.invokeAndKeepAlive(jsonObject);
								}
								// Recycled only after both uses, since each reads the pixels.
								if(bitmap != null){
									bitmap.recycle();
								}

							}
						}).start();
						// Runs on the callback thread right after the worker starts, so the
						// preview resumes while the image is still being processed; the preview
						// stops after each takePicture.
						camera.stopPreview(); // 停止预览
						camera.startPreview(); // 开启预览

					}
				});
			} catch (Exception e) {
				// Reached when takePicture throws, for example when no camera is open.
				e.printStackTrace();
				if (callback != null) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("filePath", "");
					jsonObject.put("error", e.getMessage());
					callback.invokeAndKeepAlive(jsonObject);
				}
			}
		}else{
			// Without camera permission the callback gets an error right away and the permission
			// is requested; the caller must capture again after it is granted.
			if (callback != null) {

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("filePath", "");
				jsonObject.put("error", "没有 Manifest.permission.CAMERA 权限");
				callback.invokeAndKeepAlive(jsonObject);
			}
			ActivityCompat.requestPermissions( (Activity) mContext, new String[]{Manifest.permission.CAMERA}, 100);
		}
	}


	/***********************录像*******************************************/

	@UniJSMethod()
	public void startVideoCapture(HashMap params,UniJSCallback callback){
		// Ends any earlier recording first, which reports its file to the earlier callback before
		// this one is stored.
		stopVideoCapture(); // 关闭录像
		mVideoJsCallback = callback;
		// Audio defaults to on, and both encoders to 0, MediaRecorder's DEFAULT encoder. The casts
		// throw if the values are not Boolean or Integer.
		boolean isAddAudio = params.containsKey("isAddAudio") ? (boolean) params.get("isAddAudio") : true;
		int videoEncoder = params.containsKey("videoEncoder") ? (int)params.get("videoEncoder") : 0;
		int audioEncoder = params.containsKey("audioEncoder") ? (int)params.get("audioEncoder") : 0;
		// Without microphone permission no recording starts: the callback gets an error and the
		// permission is requested.
		if(isAddAudio && ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("filePath", "");
			jsonObject.put("error", "没有 Manifest.permission.RECORD_AUDIO 权限");
			jsonObject.put("status", "");
			callback.invokeAndKeepAlive(jsonObject);
			ActivityCompat.requestPermissions( (Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 100);

		}else{

			try {
				String savePath = (String) params.get("savePath");
				// Output path is savePath/<timestamp>.mp4, kept until the end of the recording is
				// reported.
				videoFilePath= savePath + "/" + getFileName() + ".mp4";
				File appDir = new File(savePath);
				if (!appDir.exists()) {
					appDir.mkdirs();
				}

				// Reopens the camera and leaves it unlocked after the preview starts, so
				// MediaRecorder can take it in setCamera.
				initCamera_isUnlock(true);
				mCamera.lock();         //初始化录像
				mCamera.unlock();


				// The calls below follow MediaRecorder's required order: camera and sources, then
				// output format, then encoders, sizes and output file, then prepare and start.
				mMediaRecorder = new MediaRecorder(); //创建对象
				mMediaRecorder.reset();   //重置录像
				mMediaRecorder.setCamera(mCamera); //录像设置相机

				mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface()); //设置预览Surface
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); //设置视频源（相机）

				if (isAddAudio) {
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //添加音频
				}

				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); //设置输出格式
				mMediaRecorder.setVideoEncoder(videoEncoder); //设置视频编码
				if (isAddAudio) {
					mMediaRecorder.setAudioEncoder(audioEncoder);  //设置音频编码
				}

				// Size and bit rate come from android_setCameraParams; 0 leaves the recorder's own
				// choice.
				if(videoSizeWidth != 0 && videoSizeHeight != 0){
					mMediaRecorder.setVideoSize(videoSizeWidth,videoSizeHeight); //设置视频大小
				}

				if(videoEncodingBitRate != 0){
					mMediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate); //设置比特率
				}

				// Uses the same rotation as photos, so players show the video upright.
				mMediaRecorder.setOrientationHint(getRotation()); //设置视频方向

				mMediaRecorder.setOutputFile(videoFilePath);  //设置输出路径
				mMediaRecorder.setOnInfoListener(this);
				mMediaRecorder.setOnErrorListener(this);

				mMediaRecorder.prepare();       //准备录像
				mMediaRecorder.start();      //开始录像

				// Status start tells the caller recording is running; the same callback later gets
				// status end.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("filePath", "");
				jsonObject.put("error", "");
				jsonObject.put("status", "start");
				callback.invokeAndKeepAlive(jsonObject);

			} catch (Exception e) {
				e.printStackTrace();
				// The recorder that failed to start is freed and the camera reopened, locked, for the
				// preview and photos. This call's callback and path are dropped, so a later stop
				// reports no file.
				if (mMediaRecorder != null) {
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
				mVideoJsCallback = null;
				videoFilePath = null;
				initCamera();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("filePath", "");
				jsonObject.put("error", e.getMessage());
				jsonObject.put("status", "");
				callback.invokeAndKeepAlive(jsonObject);
			}
		}
	}
	/**
	 * Path of the running recording, reported by videoNoErrorJsCallback and cleared after every
	 * end report.
	 */
	private String videoFilePath;
	private MediaRecorder mMediaRecorder;
	private UniJSCallback mJsCallback;

	/**
	 * Callback of the running recording; cleared after the end report so a recording answers it at
	 * most once with status end.
	 */
	private UniJSCallback mVideoJsCallback;
	/**
	 * Video size in pixels; both must be non-zero for setVideoSize to be called.
	 */
	private int videoSizeWidth; // 视频大小宽
	private int videoSizeHeight; // 视频大小高

	private int videoEncodingBitRate; //视频比特率


	@UniJSMethod()
	public void stopVideoCapture(){
		// Order matters: the recorder is stopped before the success report, and a failed stop
		// reports an error through onError and clears the callback, so no success report follows.
		// With no recorder the stop does nothing and only a stored callback is answered.
		mediaRecorderStop();
		videoNoErrorJsCallback();
	}

	@UniJSMethod()
	public void android_getCameras(UniJSCallback callback){
		int numberOfCameras = Camera.getNumberOfCameras(); 	// 获取摄像头个数
		JSONObject jsonObject = new JSONObject();
		JSONArray arr = new JSONArray();
		// Camera ids are the indices 0 to count-1, the values switchCamera accepts as cameraId.
		for (int i = 0; i < numberOfCameras; i++) {
			JSONObject item = new JSONObject();
			item.put("cameraId",i);
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);			// 获取每个摄像头的信息
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				item.put("facing","back");

			} else { // 如果等于CAMERA_FACING_FRONT,则说明是前置摄像头
				item.put("facing","front");
			}
			// Orientation is the sensor's mounting angle in degrees, as used by getRotation and
			// getCameraDisplayOrientation.
			item.put("orientation",cameraInfo.orientation);
			arr.add(item);
		}
		jsonObject.put("cameras",arr);
		if(callback != null){
			callback.invokeAndKeepAlive(jsonObject);
		}
	}

	@UniJSMethod()
	public void switchCamera(JSONObject device){
		try {
			// An explicit cameraId is used as given; without it, or when reading it throws, the id
			// toggles between 0 and 1, so id 2 becomes 0.
			if(device.containsKey("cameraId")){
				mOpenId = device.getIntValue("cameraId");
				initCamera();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(mOpenId == 0){
			mOpenId = 1;
		}else{
			mOpenId = 0;
		}
		initCamera(); // 重新开启相机
	}


	@UniJSMethod()
	public void setFlash(String flashMode){
		if(TextUtils.isEmpty(flashMode)){
			return;
		}
		// Unknown values leave the previous mode, which is still applied again below.
		if(flashMode.equals("auto")){
			mFlashMode = "auto"; //自动 FLASH_MODE_AUTO
		}else if(flashMode.equals("on")){
			mFlashMode = "on"; //开启
		}else if(flashMode.equals("off")){
			mFlashMode = "off"; //关闭
		}else if(flashMode.equals("torch")){
			mFlashMode = "torch"; //手电筒
		}
		// Applied to the open camera at once; a failure, e.g. no open camera, is only logged,
		// while the stored mode is kept for the next reopen.
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(mFlashMode);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@UniJSMethod
	public void setTorch(String torchMode){
		if(TextUtils.isEmpty(torchMode)){
			return;
		}
		if(torchMode.equals("auto")){
			mFlashMode = "auto";
		}else if(torchMode.equals("on")){
			// Torch on maps to the torch flash mode; the stored value is shared with setFlash.
			mFlashMode = "torch";
		}else if(torchMode.equals("off")){
			mFlashMode = "off";
		}

		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(mFlashMode);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last zoom index asked for through setZoomFactor.
	 */
	private int mZoomFactor = 1;
	@UniJSMethod()
	public void getMaxZoomFactor(UniJSCallback callback){
		int maxZoom = 1;
		try {
			// Largest zoom index of the open camera; 1 is reported when it cannot be read.
			maxZoom = mCamera.getParameters().getMaxZoom();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value",maxZoom);
		callback.invokeAndKeepAlive(jsonObject);
	}

	@UniJSMethod()
	public void getMinZoomFactor(UniJSCallback callback){
		// Zoom indices start at 0, the unzoomed level.
		int minZoom = 0;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value",minZoom);
		callback.invokeAndKeepAlive(jsonObject);
	}

	@UniJSMethod()
	public void getZoomFactor(UniJSCallback callback){
		int zoom = 0;
		try {
			// Current zoom index, or 0 if it cannot be read.
			zoom = mCamera.getParameters().getZoom();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value",zoom);
		callback.invokeAndKeepAlive(jsonObject);
	}

	@UniJSMethod
	public void setZoomFactor(float zoom){
		try {
			// The float is truncated to an index, so 2.7 becomes 2; indices run from 0 to the
			// maximum above.
			mZoomFactor = (int)zoom;
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setZoom(mZoomFactor);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * 对焦
	 */
	private void onTakePicture() {
		// A tap while no camera is open, e.g. before permission or after release, does nothing.
		if (mCamera == null) {
			return;
		}
		// An earlier focus run is cancelled so the new one starts cleanly; the chosen mode follows
		// the same preference as setCameraParams.
		mCamera.cancelAutoFocus();//停止之前的autoFocus操作
		Camera.Parameters parameters = mCamera.getParameters();//获取相机参数信息
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) { // 连续对焦模式
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}else if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);//设置聚焦参数信息
		}
		mCamera.setParameters(parameters);
		// A null callback means the result of the focus run is ignored.
		mCamera.autoFocus(null);

	}



	/**
	 * 初始化相机
	 * @param isUnlock 是否解锁相机
	 */
	private void initCamera_isUnlock(boolean isUnlock){


		// Without permission nothing is opened; the request uses code 100 so the grant reopens the
		// camera.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			try {
				if (mMediaRecorder != null) {
					// Reopening takes the camera from the recorder, so a running recording ends
					// first and reports its file.
					stopVideoCapture();
				}
				if (mCamera != null) {
					// The old camera must be released before Camera.open can claim the device
					// again; with isUnlock set it is locked first.
					freeCameraResource(isUnlock);//释放相机
				}
				mCamera = Camera.open(mOpenId); //开启相机
				Camera.Parameters parameters = mCamera.getParameters(); //获取相机参数信息
				parameters.setPictureFormat(ImageFormat.JPEG);//设置图片格式
				// The raw jpeg-quality key sets the JPEG compression level from jpegQuality.
				parameters.set("jpeg-quality",jpegQuality); //设置图片质量
				parameters.setFlashMode(mFlashMode);
				// Rotation the camera applies to captured pictures, taken from getRotation.
				parameters.setRotation(getRotation()); // 设置相机显示的方向
				mCamera.setParameters(parameters);
				DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
				try {
					// Size or focus failures are logged on their own so the display orientation
					// and preview below still get set.
					setCameraParams(mCamera,dm.widthPixels,dm.heightPixels);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//设置屏幕显示方向旋转(相机本来是横着的将它 旋转90度)
				if (mDisplayOrientation == null) {
					// Display orientation only turns the preview image; captured data is handled
					// by the picture rotation above and rotaingBitmap.
					mCamera.setDisplayOrientation(getCameraDisplayOrientation());
				} else {
					mCamera.setDisplayOrientation(Integer.parseInt(mDisplayOrientation));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			try {
				// mCamera is null when Camera.open failed above, e.g. while another app holds the
				// camera, so any failure here is caught, not only IOException.
				mCamera.setPreviewDisplay(mSurfaceHolder);  //通过SurfaceView显示取景画面
				mCamera.startPreview(); //开始预览
				// A single focus run is started unless continuous-picture focus already keeps the
				// image sharp.
				if (!mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					mCamera.autoFocus(null);//调整焦距
				}
				// Unlocked last, after the preview runs, when startVideoCapture is about to hand
				// the camera to a MediaRecorder.
				if(isUnlock){
					mCamera.unlock();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			ActivityCompat.requestPermissions( (Activity) mContext, new String[]{Manifest.permission.CAMERA},100);
		}



	}

	@UniJSMethod()
	public void android_getSupportedPictureSizes(UniJSCallback callback){
		// Read from the open camera, so these queries need a camera opened by initCamera; the list
		// of Camera.Size objects goes to the callback as is.
		Camera.Parameters parameters = mCamera.getParameters(); //获取相机参数信息
		List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();//获取支持保存图片的尺寸
		callback.invokeAndKeepAlive(pictureSizeList);
	}

	@UniJSMethod()
	public void android_getSupportedVideoSizes(UniJSCallback callback){
		Camera.Parameters parameters = mCamera.getParameters(); //获取相机参数信息
		List<Camera.Size> videoSizeList = parameters.getSupportedVideoSizes();//获取支持保存视频的尺寸
		callback.invokeAndKeepAlive(videoSizeList);
	}

	@UniJSMethod()
	public void android_getSupportedPreviewSizes(UniJSCallback callback){
		Camera.Parameters parameters = mCamera.getParameters(); //获取相机参数信息
		List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();//获取支持的预览尺寸
		callback.invokeAndKeepAlive(previewSizeList);
	}

	@UniJSMethod()
	public void android_setCameraParams(HashMap params){
		try {
		    // Each key is read on its own: a missing key casts null to int and throws, which is
		    // ignored and keeps the old value. Example: with only picSizeWidth 1920 given,
		    // picSizeHeight stays 0, so the picture becomes 1920 by the automatically chosen
		    // height.
		    picSizeWidth = (int) params.get("picSizeWidth");
		} catch (Exception e) {
		}
		try {
		    picSizeHeight = (int) params.get("picSizeHeight");
		} catch (Exception e) {
		}

		try {
		    preSizeWidth = (int) params.get("preSizeWidth");
		} catch (Exception e) {
		}
		try {
		    preSizeHeight = (int) params.get("preSizeHeight");
		} catch (Exception e) {
		}
		try {
			videoSizeWidth = (int) params.get("videoSizeWidth");
		} catch (Exception e) {
		}
		try {
			videoSizeHeight = (int) params.get("videoSizeHeight");
		} catch (Exception e) {
		}

		try {
			videoEncodingBitRate = (int) params.get("videoEncodingBitRate");
		} catch (Exception e) {
		}

		try {
			jpegQuality  = (int) params.get("jpegQuality");
		} catch (Exception e) {
		}
		// Reopens so new sizes and quality apply; video size and bit rate are only read by the
		// next startVideoCapture.
		initCamera_isUnlock(false);
	}

	/**
	 * 释放相机资源
	 */
	private void freeCameraResource(boolean isUnlock) {
		try {
			if (null != mCamera) {
				// Preview callback and preview are stopped before release.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				// A camera unlocked for recording is locked back to this process before release.
				if(isUnlock){
					mCamera.lock();
				}
				mCamera.release();
				// Null marks that no camera is open, which onTakePicture and the reopen path
				// check.
				mCamera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前界面反转角度
	 */
	public int getRotation(){
		// A setRotation override is returned as given for every camera.
		if(initRotation != null){
			return Integer.parseInt(initRotation);
		}
		try {
			int defaultDisplayRotation = getDisplayRotation((Activity)mContext);
			if(defaultDisplayRotation != -1){
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(mOpenId, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // 前置摄像头
					// Front camera values come from this fixed table rather than the sensor angle.
					switch (defaultDisplayRotation) {
						case 0:
							return 270;
						case 90:
							return 0;
						case 180:
						case 270:
							return 180;
						default:
							break;
					}
				}else{
					// Example for a back camera mounted at 90 degrees: screen rotation 0 gives 90,
					// rotation 90 gives 0, rotation 270 gives (90-270+360)%360 = 180.
					return (cameraInfo.orientation - defaultDisplayRotation + 360) % 360;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 when the camera info or screen rotation cannot be read.
		return 0;
	}


	/**
	 * 获取屏幕旋转角度
	 */
	public int getDisplayRotation(Activity activity) {
		// Converts the Surface rotation constant to degrees; any other value gives 0.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}

	public int getCameraDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mOpenId, info);
		int rotation = getDisplayRotation((Activity)mContext);
		int degrees = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // 前置摄像头
			// Front example: sensor 270 on an upright screen gives (270+0)%360 = 270, then
			// (360-270)%360 = 90, which undoes the mirroring of the front preview.
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360; // compensate the mirror
		} else { // back-facing
			// Back example: sensor 90 with screen rotation 90 gives (90-90+360)%360 = 0.
			degrees = (info.orientation - rotation + 360) % 360;
		}
		return degrees;
	}



	private void setCameraParams(Camera camera, int width, int height) {
		Camera.Parameters parameters = camera.getParameters();
		// Ratio is screen height over width because camera sizes are listed landscape; a 1080x2340
		// portrait screen gives 2340/1080, matching a 2340x1080 size.
		float ratio = (float) height / width;
		List<Camera.Size> picSizes = parameters.getSupportedPictureSizes();
		Camera.Size picSize = getProperSize(picSizes, ratio);
		if (null == picSize) {
			picSize = parameters.getPictureSize();
		}
		// A requested dimension wins over the automatic one, each dimension on its own.
		if(picSizeWidth == 0){
			oldPicSizeWidth = picSize.width;
		}else{
			oldPicSizeWidth = picSizeWidth;
		}
		if(picSizeHeight == 0){
			oldPicSizeHeight = picSize.height;
		}else{
			oldPicSizeHeight = picSizeHeight;
		}
		parameters.setPictureSize(oldPicSizeWidth, oldPicSizeHeight);

		// Preview size is chosen the same way against the same ratio.
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		Camera.Size previewSize = getProperSize(previewSizes, ratio);
		if (null == previewSize) {
			previewSize = parameters.getPreviewSize();
		}
		if(preSizeWidth == 0){
			oldPreSizeWidth = previewSize.width;
		}else{
			oldPreSizeWidth = preSizeWidth;
		}
		if(preSizeHeight == 0){
			oldPreSizeHeight = previewSize.height;
		}else{
			oldPreSizeHeight = preSizeHeight;
		}
		parameters.setPreviewSize(oldPreSizeWidth, oldPreSizeHeight);
		// Focus preference: continuous-picture, then continuous-video, then auto. A camera with none
		// of them, such as a fixed-focus one, keeps its own mode, since setParameters refuses a mode
		// that the camera does not list.
		if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) { // 连续对焦模式
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}else if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Any info event ends the recording and is reported as a success with the file path.
		Log.e("info",what+"");
		mediaRecorderStop();
		videoNoErrorJsCallback();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e("error",what+"");
		mediaRecorderStop();
		// Reports an error with no file, then clears the callback and path so no later success
		// report is sent for this recording.
		if(mVideoJsCallback != null){

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("filePath", "");
			jsonObject.put("error", "录像错误");
			jsonObject.put("status", "end");
			mVideoJsCallback.invokeAndKeepAlive(jsonObject);
		}
		mVideoJsCallback = null;
		videoFilePath = null;
	}

	private void mediaRecorderStop(){
		try {
			// Does nothing when no recorder exists, so repeated stops only answer a stored
			// callback.
			if(mMediaRecorder != null){
				mMediaRecorder.stop();  //停止录像
				mMediaRecorder.release(); //释放资源
				mMediaRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// stop fails when nothing was recorded, e.g. right after start. The recorder is still
			// freed, and since the file is not playable the recording ends as a recorder error does.
			mMediaRecorder.release();
			mMediaRecorder = null;
			onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		}
	}

	private void videoNoErrorJsCallback(){
		if(mVideoJsCallback != null){

			JSONObject jsonObject = new JSONObject();
			// videoFilePath is null here when no recording was started for this callback.
			jsonObject.put("filePath", videoFilePath);
			jsonObject.put("error", "");
			jsonObject.put("status", "end");
			mVideoJsCallback.invokeAndKeepAlive(jsonObject);
		}
		mVideoJsCallback = null;
		videoFilePath = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new or resized surface reopens the camera so the preview binds to the current
		// holder.
		mSurfaceHolder = holder;
		initCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Also called right after surfaceCreated, so the camera opens twice when the view first
		// appears.
		mSurfaceHolder = holder;
		initCamera(); // 开启相机
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Released without locking, since the surface it draws to is gone.
		freeCameraResource(false);          //释放相机资源
	}

	/**
	 * 从列表中选取合适的分辨率
	 * 默认w:h = 4:3
	 * <p>tip:这里的w对应屏幕的height
	 *    h对应屏幕的width<p/>
	 */
	private Camera.Size getProperSize(List<Camera.Size> pictureSizes, float screenRatio) {
		Camera.Size result = null;
		// The first pass takes the first size whose width/height equals the screen ratio exactly.
		for (Camera.Size size : pictureSizes) {
			if ((float) size.width / size.height - screenRatio == 0) {
				result = size;
				return result;
			}
		}
		// Otherwise the first 4:3 size, such as 4000x3000, is taken.
		if (null == result) {
			for (Camera.Size size : pictureSizes) {
				float curRatio = (float) size.width / size.height;
				if (curRatio == 4f / 3) {
					result = size;
					break;
				}
			}
		}
		// Null when neither matches, and setCameraParams then keeps the camera's current size.
		return result;
	}
}
