package jp.ne.cytemex.ibispaintx.app.clipstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.diagnostics.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.art.ArtTool;
import jp.ne.cytemex.ibispaintx.app.artlist.ArtListType;
import jp.ne.cytemex.ibispaintx.app.configuration.ArtInformation;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ActivityLifecycleUtil;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.FileUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;
import jp.ne.cytemex.ibispaintx.app.util.SystemUtil;

/**
 * Activity to upload the art to CLIP STUDIO
 */
public class ClipStudioActivity extends Activity {

	/**
	 * Allowed URL prefixes
	 */
	public static final String[] ALLOWED_URL_PREFIXES = {
		"https://ibispaint.com",
		"https://accounts.clip-studio.com/authorization",
		"https://sta-accounts.clip-studio.com/authorization",
		"about:blank"
	};

	/**
	 * A flag which indicates whether onStart has already been called once
	 */
	private boolean started;

	/**
	 * A flag which indicates whether the user has retried to access the authorization page
	 */
	private boolean retryRequested;

	/**
	 * A flag which indicates whether the error has occurred
	 */
	private boolean errorOccurred;

	/**
	 * The art list type
	 */
	private ArtListType artListType;

	/**
	 * The art information
	 */
	private ArtInformation artInformation;

	/**
	 * The title TextView object
	 */
	private TextView titleTextView;

	/**
	 * The WebView object
	 */
	private WebView webView;

	/**
	 * The FrameLayout which contains the wait indicator
	 */
	private FrameLayout waitIndicatorContainer;

	/**
	 * The ViewGroup which contains the progress
	 */
	private ViewGroup downloadProgressContainer;

	/**
	 * The ProgressBar showing the progress
	 */
	private ProgressBar downloadProgressBar;

	/**
	 * The TextView for the state
	 */
	private TextView downloadStateTextView;

	/**
	 * The TextView for the rest of the transfer
	 */
	private TextView downloadRestTextView;

	/**
	 * The TextView showing the transferred size
	 */
	private TextView downloadProgressTextView;

	/**
	 * The Button to cancel uploading
	 */
	private Button downloadCancelButton;

	/**
	 * A flag indicating whether or not the upload progress is shown
	 */
	private boolean progressVisible;

	/**
	 * The upload task
	 */
	private ClipUploadTask uploadTask;

	/**
	 * A percentage which indicates how much percent of the upload finished
	 */
	private int progressPercent;

	/**
	 * The number of bytes transferred
	 */
	private long transferredBytes;

	/**
	 * The total number of bytes
	 */
	private long totalBytes;

	/**
	 * A callback method called when the "Cancel" button in the application bar is clicked
	 * @param view The view object
	 */
	public void onClickCancelButton(View view) {
		this.closeClipStudio(false);
	}

	/**
	 * A callback method called when the "Cancel" button which is shown while an image is being uploaded is clicked
	 * @param view The view object
	 */
	public void onClickCancelUploadButton(View view) {
		this.closeClipStudio(false);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the content view of this activity
		setContentView(R.layout.activity_clip_studio);

		SystemUtil.registerActivityWindowSizeChangeListener(this);

		this.setFinishOnTouchOutside(false);

		this.started = false;
		this.retryRequested = false;
		this.errorOccurred = false;
		this.artListType = null;
		this.artInformation = null;
		this.progressVisible = false;
		this.uploadTask = null;
		this.progressPercent = 0;
		this.transferredBytes = 0;
		this.totalBytes = 0;

		// Gets the intent
		Intent intent = this.getIntent();
		// Gets the art list type
		int artListModeNumber = intent.getIntExtra("ART_LIST_MODE", -1);
		if (artListModeNumber == -1) {
			DebugLog.logInfo("ClipStudioActivity", "onCreate: Intent does not contain the art list type.");
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}
		this.artListType = ArtListType.valueOf(artListModeNumber);
		// Tries to get the art information as a serialization data
		if (intent.hasExtra("ART_INFO_DATA")) {
			byte[] data = intent.getByteArrayExtra("ART_INFO_DATA");
			if (data != null && data.length > 0) {
				try {
					try (
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						DataInputStream dis = new DataInputStream(bais)
					) {
						ArtInformation artInformation = new ArtInformation();
						artInformation.deserialize(dis);
						this.artInformation = artInformation;
					}
				} catch (IOException ex) {
					DebugLog.logErrorThrowable("ClipStudioActivity", "onCreate: Failed to deserialize ArtInformation class.", ex);
				}
			}
		}
		if (this.artInformation == null) {
			// If failed to get the art information as a serialization data, tries to get the information from the art name
			String artName = intent.getStringExtra("ART_NAME");
			if (artName == null || artName.length() <= 0) {
				DebugLog.logInfo("ClipStudioActivity", "onCreate: Intent does not contain the art name.");
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
				return;
			}
			// Finds the art information by the art name
			this.artInformation = this.findArtInformation(artName);
			// If the art information cannot be found, aborts this activity
			if (this.artInformation == null) {
				DebugLog.logInfo("ClipStudioActivity", "Can't get the art information: " + artName);
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
				return;
			}
		}

		// Initializes GUI components
		this.titleTextView = (TextView)this.findViewById(R.id.clipstudio_titleTextView);
		this.webView = (WebView)this.findViewById(R.id.clipstudio_webView);
		this.webView.getSettings().setSavePassword(false);
		this.webView.getSettings().setSaveFormData(false);
		this.waitIndicatorContainer = (FrameLayout)this.findViewById(R.id.clipstudio_wait_indicator_container);
		this.downloadProgressContainer = (ViewGroup)this.findViewById(R.id.clipstudio_download_progress_container);
		this.downloadProgressBar = (ProgressBar)this.findViewById(R.id.clipstudio_download_progress_bar);
		this.downloadStateTextView = (TextView)this.findViewById(R.id.clipstudio_download_state_text_view);
		this.downloadRestTextView = (TextView)this.findViewById(R.id.clipstudio_download_rest_text_view);
		this.downloadProgressTextView = (TextView)this.findViewById(R.id.clipstudio_download_progress_text_view);
		this.downloadCancelButton = (Button)this.findViewById(R.id.clipstudio_download_cancel_button);
		this.downloadProgressBar.setMax(100);
		this.downloadRestTextView.setText("");
		// Sets the event handler called when the state of the Web page is updated
		this.webView.setWebViewClient(new WebViewClient() {
			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the wait indicator
				ClipStudioActivity.this.waitIndicatorContainer.setVisibility(View.INVISIBLE);
				// Updates the title
				if (!ClipStudioActivity.this.errorOccurred) {
					String title = ClipStudioActivity.this.webView.getTitle();
					if (title == null || title.length() == 0) {
						title = StringResource.getInstance().getText("ClipUpload_Title");
					}
					ClipStudioActivity.this.titleTextView.setText(title);
				}
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Updates the title
				if (!ClipStudioActivity.this.errorOccurred) {
					ClipStudioActivity.this.titleTextView.setText(StringResource.getInstance().getText("ClipUpload_Loading_Title"));
				}
				// Shows the wait indicator
				ClipStudioActivity.this.waitIndicatorContainer.setVisibility(View.VISIBLE);
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows an error message
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					ClipStudioActivity.this.showErrorMessage("ClipUpload_Timeout_Error");
				} else if (errorCode == 400) {
					ClipStudioActivity.this.showErrorMessage("ClipUpload_Client_Error");
				} else {
					ClipStudioActivity.this.showErrorMessage("ClipUpload_Client_Error");
				}

				// Sets the error flag
				ClipStudioActivity.this.errorOccurred = true;

				// Resets the title
				ClipStudioActivity.this.titleTextView.setText(StringResource.getInstance().getText("ClipUpload_Title"));

				// Loads a blank page
				ClipStudioActivity.this.webView.loadUrl("about:blank");
			}

			/* (non-Javadoc)
			 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("file:")) {
					return false;
				}

				if (url != null && url.startsWith("ibispaintclip://")) {
					String functionName = url.substring("ibispaintclip://".length());
					boolean executed = false;
					if (functionName.startsWith("show.upload.storage.page/")) {
						ClipStudioActivity.this.showStorageUploadPage(functionName.substring("show.upload.storage.page/".length()));
						executed = true;
					} else if (functionName.startsWith("show.select.upload.user.page/")) {
						ClipStudioActivity.this.showSelectUploadUserPage(functionName.substring("show.select.upload.user.page/".length()));
						executed = true;
					} else if (functionName.startsWith("error.code/")) {
						ClipStudioActivity.this.handleErrorUrl(functionName.substring("error.code/".length()));
						executed = true;
					} else if (functionName.startsWith("upload.storage/")) {
						ClipStudioActivity.this.startUpload(functionName.substring("upload.storage/".length()));
						executed = true;
					}

					return executed;
				}

				// If the URL is one of the allowed URL prefixes, lets the WebView load it
				for (String allowedUrlPrefix : ClipStudioActivity.ALLOWED_URL_PREFIXES) {
					if (ClipStudioActivity.matchesAllowedUrlPrefix(url, allowedUrlPrefix)) {
						return false;
					}
				}

				// If the URL is not an allowed one, opens it in an external application instead
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				ClipStudioActivity.this.startActivity(intent);
				return true;
			}
		});

		// Shows the title
		String title = StringResource.getInstance().getText("ClipUpload_Title");
		this.titleTextView.setText(title);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		ActivityLifecycleUtil.onActivityResume(this);
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// On the first start, loads the authorization page; otherwise resumes the progress
		if (!this.started) {
			// If the carrier version app is running, shows a message and confirms whether to access the authorization page
			if (ApplicationUtil.isCarrierVersion()) {
				this.showCarrierConfirmDialog();
			} else {
				this.loadAuthorizationPage();
			}
		} else {
			if (this.uploadTask != null) {
				// Shows the progress
				this.showUploadProgress();
				this.progressPercent = 0;
				this.updateProgress(this.transferredBytes, this.totalBytes);
			}
		}

		this.started = true;
	}

	/**
	 * Returns whether a URL starts with an allowed URL prefix and stays on the same host
	 * @param url The URL
	 * @param prefix The allowed URL prefix
	 * @return true if the URL matches the prefix
	 */
	private static boolean matchesAllowedUrlPrefix(String url, String prefix) {
		if (!url.startsWith(prefix)) {
			return false;
		}
		if (!prefix.startsWith("https://") || prefix.indexOf('/', "https://".length()) >= 0 || url.length() == prefix.length()) {
			return true;
		}
		char next = url.charAt(prefix.length());
		return next == '/' || next == '?' || next == '#';
	}

	/**
	 * Shows an error message
	 * @param messageId The string key of the error message
	 */
	private void showErrorMessage(String messageId) {
		this.showErrorDialog(messageId, true);
	}

	/**
	 * Shows the page for uploading to the storage
	 */
	private void showStorageUploadPage(String path) {
		this.loadUploadHtmlDelayed(false, path);
	}

	/**
	 * Shows the page for selecting the user to be uploaded to
	 */
	private void showSelectUploadUserPage(String path) {
		this.loadUploadHtmlDelayed(true, path);
	}

	/**
	 * Loads HTML for upload screen in the WebView object
	 * @param userSelectMode The user selection mode
	 * @param path The parameters for the upload screen
	 */
	private void loadUploadHtmlDelayed(boolean userSelectMode, String path) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DebugLog.logDebug("ClipStudioActivity", "loadUploadHtml start ");
				String html = ClipStudioActivity.this.buildUploadHtml(userSelectMode, path);

				String baseUrl = null;
				try {
					ArtTool artTool = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool();
					if (artTool != null) {
						baseUrl = artTool.getThumbnailDirectoryPath(ArtListType.MyGallery);
					} else {
						DebugLog.logError("ClipStudioActivity", "loadUploadHtml: Failed to get ArtTool class.");
					}
				} catch (NativeException ex) {
					DebugLog.logErrorThrowable("ClipStudioActivity", "loadUploadHtml: Failed to get the thumbnail image directory path.", ex);
				}
				baseUrl = "file://" + baseUrl + "/";
				ClipStudioActivity.this.webView.getSettings().setJavaScriptEnabled(true);
				ClipStudioActivity.this.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
			}
		}, 500);
	}

	/**
	 * Handles an error code reported by the Web page and shows an error dialog or closes this screen
	 * @param errorUrl The URL of the function call
	 */
	private void handleErrorUrl(String errorUrl) {
		int code = 0;
		int index = errorUrl.indexOf('/');
		if (index > 0) {
			code = Integer.parseInt(errorUrl.substring(0, index));
		} else {
			code = Integer.parseInt(errorUrl);
		}
		DebugLog.logDebug("ClipStudioActivity", "errourl found. code = " + code);
		switch (code) {
		case 400:
			this.showErrorDialog("ClipUpload_Client_Error", false);
			break;
		case 500:
			this.showErrorDialog("ClipUpload_Server_Error", false);
			break;
		case 999:
			this.closeClipStudio(false);
			break;
		default:
			this.showErrorDialog("ClipUpload_Client_Error", false);
		}
	}

	/**
	 * Shows the upload progress
	 */
	private void showUploadProgress() {
		if (this.progressVisible) {
			return;
		}
		this.progressVisible = true;
		this.progressPercent = 0;

		StringResource stringResource = StringResource.getInstance();
		this.downloadStateTextView.setText("");
		this.downloadProgressTextView.setText("");
		this.downloadRestTextView.setText("");
		this.downloadProgressBar.setMax(100);
		this.downloadProgressBar.setProgress(0);
		this.downloadCancelButton.setEnabled(false);
		this.downloadStateTextView.setText(stringResource.getText("ClipUpload_Uploading"));
		this.downloadProgressBar.setProgress(0);
		this.downloadProgressTextView.setText("");
		this.downloadCancelButton.setEnabled(true);

		float from = this.webView.getY() + this.webView.getHeight();
		float to = this.downloadProgressContainer.getY();
		TranslateAnimation animation = new TranslateAnimation(0, 0, from-to, 0);
		int animationDuration = this.getResources().getInteger(R.integer.download_progress_container_view_animation_duration);
		animation.setDuration(animationDuration);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setFillEnabled(true);
		animation.setFillBefore(true);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				ClipStudioActivity.this.downloadProgressContainer.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				ClipStudioActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						ClipStudioActivity.this.downloadProgressContainer.clearAnimation();
					}
				});
			}
		});
		this.downloadProgressContainer.startAnimation(animation);
	}

	/**
	 * Hides the upload progress
	 */
	private void hideUploadProgress() {
		if (!this.progressVisible) {
			return;
		}
		this.progressVisible = false;

		this.downloadCancelButton.setEnabled(false);
		float from = this.downloadProgressContainer.getY();
		float to = this.webView.getY() + this.webView.getHeight();
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, to-from);
		int animationDuration = this.getResources().getInteger(R.integer.download_progress_container_view_animation_duration);
		animation.setDuration(animationDuration);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillEnabled(true);
		animation.setFillBefore(true);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				ClipStudioActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						ClipStudioActivity.this.downloadProgressContainer.setVisibility(View.INVISIBLE);
						ClipStudioActivity.this.downloadProgressContainer.clearAnimation();
					}
				});
			}
		});
		this.downloadProgressContainer.startAnimation(animation);
	}

	/**
	 * Executes uploading
	 * @param parameters The parameters used for uploading
	 */
	private void startUpload(final String parameters) {
		DebugLog.logDebug("ClipStudioActivity", "start do upload.");

		String[] params = parameters.split("/", 0);
		if (params.length < 3) {
			return;
		}

		// Decode UTF-8
		String handleName = params[0];
		String imageName = params[1];
		String title = params[2];
		try {
			handleName = URLDecoder.decode(params[0], "UTF-8");
			imageName = URLDecoder.decode(params[1], "UTF-8");
			title = URLDecoder.decode(params[2], "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			DebugLog.logErrorThrowable("ClipStudioActivity", "onAccessDoUpload: Failed to decode parameters.", ex);
		}
		if (title == null || imageName == null || handleName == null) {
			return;
		}

		// Executes uploading
		if (this.uploadTask != null) {
			this.uploadTask.cancelUpload();
			this.uploadTask = null;
		}
		this.showUploadProgress();
		this.uploadTask = new ClipUploadTask(this.artInformation, title, imageName, this);
		this.uploadTask.execute();
	}

	/**
	 * Loads the authorization page in the WebView object
	 */
	protected void loadAuthorizationPage() {
		this.errorOccurred = false;
		this.webView.loadUrl(this.buildAuthorizationUrl(this.retryRequested));
	}

	/**
	 * Builds the URL of authorization
	 * @param forceAuthorization A flag which indicates whether the authorization is forcibly executed
	 * @return The URL of authorization
	 */
	protected String buildAuthorizationUrl(boolean forceAuthorization) {
		String trackingId = ConfigurationChunk.getInstance().getDeviceUUID();
		StringBuffer url = new StringBuffer();
		url.append(ApplicationUtil.getServiceUrl());
		url.append("clip/redirectAuthorization.jsp");
		url.append("?tid=").append(trackingId);
		url.append("&pt=").append(ApplicationUtil.getPlatformType());
		url.append("&at=").append(ApplicationUtil.getApplicationType());
		url.append("&lang=").append(ApplicationUtil.getLanguage());
		if (forceAuthorization) {
			url.append("&ra=1");
		}
		return url.toString();
	}

	/**
	 * Shows the upload completion dialog
	 */
	public void showUploadCompleteDialog() {
		final Activity activity = this;
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Shows the result dialog

				StringResource stringResource = StringResource.getInstance();
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(stringResource.getText("ClipUpload_Complete_Title"));
				dialog.setMessage(stringResource.getText("ClipUpload_Complete"));
				dialog.setPositiveButton(stringResource.getText("OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipStudioActivity.this.closeClipStudio(true);
					}
				});

				AlertDialog alert = dialog.create();
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.show();

				ClipStudioActivity.this.downloadStateTextView.setText(stringResource.getText("ClipUpload_Complete_Title"));
				ClipStudioActivity.this.downloadCancelButton.setEnabled(false);

				ClipStudioActivity.this.hideUploadProgress();
			}
		});
	}

	/**
	 * Shows a message for the carrier version app and confirms whether to access the authorization page
	 */
	protected void showCarrierConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		StringResource stringResource = StringResource.getInstance();
		builder.setTitle(stringResource.getText("Confirm"));
		builder.setMessage(stringResource.getText("Browser_Confirm_AccessExternal"));
		builder.setPositiveButton(stringResource.getText("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ClipStudioActivity.this.loadAuthorizationPage();
			}
		});
		builder.setNegativeButton(stringResource.getText("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ClipStudioActivity.this.closeClipStudio(false);
			}
		});
		builder.setCancelable(false);

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Finishes this activity
	 * @param success a flag which indicates whether there is no error in this activity
	 */
	private void closeClipStudio(boolean success) {
		if (this.uploadTask != null) {
			this.uploadTask.cancelUpload();
			this.uploadTask = null;
		}

		// Returns the parameters in an intent object
		Intent intent = new Intent();
		intent.putExtra("ART_LIST_MODE", this.artListType.ordinal());
		intent.putExtra("ART_NAME", this.artInformation.getArtName());
		try {
			try (
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)
			) {
				this.artInformation.serialize(dos);
				intent.putExtra("ART_INFO_DATA", baos.toByteArray());
			}
		} catch (IOException ex) {
			DebugLog.logWarningThrowable("ClipStudioActivity", "closeClipStudio: Failed to serialize ArtInformation class.", ex);
		}
		this.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
		this.finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		if (!ActivityLifecycleUtil.canFinish(this)) {
			return;
		}
		super.finish();
		this.overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_to_bottom);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (!ActivityLifecycleUtil.canHandleBackPressed(this)) {
			return;
		}
		this.closeClipStudio(false);
	}

	/**
	 * Finds the art information corresponding to a specified art name from the art list
	 * @param artName The art name
	 * @return The art information which has a specified art name. If not found, null is returned.
	 */
	private ArtInformation findArtInformation(String artName){
		List<ArtInformation> list = ConfigurationChunk.getInstance().getArtInformationList();
		for (ArtInformation artInformation : list) {
			if (artName.equals(artInformation.getArtName())) {
				return artInformation;
			}
		}
		return null;
	}

	/**
	 * Builds HTML for the upload screen
	 * @param userSelectMode The user selection mode
	 * @param requestUrl The URL of the upload screen
	 * @return The built HTML string
	 */
	private String buildUploadHtml(boolean userSelectMode, String requestUrl) {
		String[] params = requestUrl.split("/", 0);
		if (params.length < 3) {
			return "";
		}

		// Decodes the URL parameters
		String handleName = "";
		String imageUrl = "";
		try {
			handleName = URLDecoder.decode(params[0], "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			DebugLog.logErrorThrowable("ClipStudioActivity", "getUploadHtml: Failed to decode handleName.", ex);
		}

		// Reads the HTML file
		StringBuffer buffer = new StringBuffer();
		try {
			String line;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(this.getAssets().open("htmls/upload.html")))) {
				while ((line = in.readLine()) != null) {
					buffer.append(line).append("\r\n");
				}
			}
		} catch (Exception ex) {
			// If the file cannot be read, simply returns an empty string.
			DebugLog.logDebugThrowable("ClipStudioActivity", "getUploadHtml: Resource HTML not found.", ex);
			return "";
		}
		String clip_icon = "file:///android_asset/htmls/" + "clip.png";
		String html = buffer.toString();

		// Create the URL for image
		String basePath = "";
		imageUrl = "";
		try {
			ArtTool artTool = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool();
			if (artTool != null) {
				basePath = artTool.getThumbnailDirectoryPath(ArtListType.MyGallery) + "/";
				imageUrl = artTool.getThumbnailFilePath(ArtListType.MyGallery, this.artInformation.getArtName());
			} else {
				basePath = "";
				DebugLog.logError("ClipStudioActivity", "getUploadHtml: Failed to get ArtTool class.");
			}
		} catch (NativeException ex) {
			DebugLog.logErrorThrowable("ClipStudioActivity", "getUploadHtml: Failed to get the thumbnail image directory path.", ex);
		}
		imageUrl = imageUrl.substring(basePath.length());
		try {
			imageUrl = URLEncoder.encode(imageUrl, "UTF-8");
			imageUrl = imageUrl.replace("+", "%20");
			imageUrl = imageUrl.replace("*", "%2A");
		} catch (UnsupportedEncodingException ex) {
		}

		// Rotate image
		int rotate = this.artInformation.getRotation();
		String imageRotate = String.valueOf(rotate*90);

		// Set string to each label
		StringResource stringResource = StringResource.getInstance();
		String title = stringResource.getText(userSelectMode?"ClipUpload_Select_Upload_User_Title":"ClipUpload_Storage_Upload_Title");
		String uploadSchema = "ibispaintclip://upload.storage/";
		String isUserSelect = (userSelectMode ? "true" : "false");

		// Get URL value
		String changeUserUrl = this.buildAuthorizationUrl(true);

		// Set string to html
		html = html.replace("@@TITLE@@", title);
		html = html.replace("@@CLIP_ICON_URL@@", StringUtil.encodeHtml(clip_icon));
		html = html.replace("@@USER_SELECT_FLAG@@", isUserSelect);
		html = html.replace("@@IMAGE_ROTATE@@", imageRotate);
		html = html.replace("@@UPLOAD_SCHEMA@@", uploadSchema);
		html = html.replace("@@UPLOAD_PATH@@", StringUtil.encodeHtml(requestUrl));
		html = html.replace("@@UPLOAD@@", stringResource.getText("ClipUpload_Upload_Button"));
		html = html.replace("@@CHANGE_USER_URL@@", changeUserUrl);
		html = html.replace("@@CHANGE_USER@@", stringResource.getText("ClipUpload_Different_Account_Link"));
		html = html.replace("@@HANDLE_NAME@@", StringUtil.encodeHtml(handleName));
		imageUrl = imageUrl.replace("'", "\\'");
		html = html.replace("@@IMAGE_URL@@", imageUrl);
		html = html.replace("@@ART_NAME@@", StringUtil.encodeHtml(this.artInformation.getArtName()));
		
		this.titleTextView.setText(title);

		return html;
	}

	/**
	 * Display error message when an unknown error occurs.
	 */
	public void showOtherError() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				ClipStudioActivity.this.hideUploadProgress();
				ClipStudioActivity.this.showErrorMessage("ClipUpload_Other_Error");
			}
		});
	}

	/**
	 * Shows an error dialog
	 * @param message The string key of the error message to be shown
	 * @param canRetry Whether the connection error title is used instead of the generic error title
	 */
	private void showErrorDialog(String message, boolean canRetry) {
		StringResource stringResource = StringResource.getInstance();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(stringResource.getText(canRetry ? "ClipUpload_Connection_Error_Title" : "Error"));
		dialog.setMessage(stringResource.getText(message));
		dialog.setNegativeButton(stringResource.getText("Retry"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// If the retry button is clicked, requests to access the authorization page by the forced way
				ClipStudioActivity.this.retryRequested = true;
				ClipStudioActivity.this.loadAuthorizationPage();
			}
		});
		dialog.setPositiveButton(stringResource.getText("Cancel"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// If the cancel button is clicked, finishes this screen
				ClipStudioActivity.this.closeClipStudio(false);
			}
		});

		AlertDialog alert = dialog.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Updates the progress of uploading
	 * @param transferredBytes The number of bytes transferred
	 * @param totalBytes The total number of bytes 
	 */
	public void updateProgress(final long transferredBytes, final long totalBytes) {
		// The total size is not known yet
		if (totalBytes <= 0) {
			return;
		}

		int progressPercent = (int)((100L*transferredBytes) / totalBytes);

		this.transferredBytes = transferredBytes;
		this.totalBytes = totalBytes;
		if (this.progressPercent >= progressPercent) {
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				// Shows the number of transferred bytes
				StringBuffer transferredText = new StringBuffer();
				transferredText.append(FileUtil.getFileSizeString(transferredBytes)).append("/").append(FileUtil.getFileSizeString(totalBytes));
				ClipStudioActivity.this.downloadProgressTextView.setText(transferredText.toString());

				// Updates the percentage
				int percent = (int)((100L*transferredBytes) / totalBytes);
				ClipStudioActivity.this.progressPercent = percent;
				ClipStudioActivity.this.downloadProgressBar.setProgress(percent);

				// Disables the cancel button
				if (transferredBytes >= totalBytes) {
					ClipStudioActivity.this.downloadCancelButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Handles the HTTP error (HTTP status code is not 2XX)
	 * @param statusCode The HTTP status code
	 */
	public void handleHttpError(final int statusCode) {
		this.runOnUiThread(new Runnable() {
			public void run() {// Hides the upload progress bar
				ClipStudioActivity.this.hideUploadProgress();

				// Shows a message according to the error
				String message;
				switch (statusCode) {
				case 400:
					message = "ClipUpload_Client_Error";
					break;
				case 403:
					message = "ClipUpload_Forbidden_Error";
					break;
				case 500:
					message = "ClipUpload_Server_Error";
					break;
				case 503:
					message = "ClipUpload_Unavailable_Error";
					break;
				default:
					message = "ClipUpload_Other_Error";
					break;
				}
				ClipStudioActivity.this.showErrorMessage(message);
			}
		});
	}

}
