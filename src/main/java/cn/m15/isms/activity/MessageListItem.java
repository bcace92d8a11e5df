/*
 * Binds one chat row for a MessageItem, either as a plain text bubble or, when the message has an
 * attachment, as a media bubble whose left or right container is inflated from a ViewStub
 * according to message.box. setMessage chooses the layout, and for attachments it checks the
 * shared DownloadManager queue using URLs built from ApiConfig.filesUrl, a "/t/" or "/m/" segment
 * and the resourceId, starting a per-row polling Timer when a transfer is pending. Clicks on the
 * media views either queue a download, open the image, show a file-information dialog, or toggle
 * playback on the shared AudioPlayer, whose static playingId decides which row shows the playing
 * icon. AudioPlayer calls back through onComplete to refresh the icon, and releaseImages
 * unregisters that listener and recycles the thumbnail bitmap.
 */
package cn.m15.isms.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import cn.m15.isms.R;
import cn.m15.isms.account.NetworkUtils;
import cn.m15.isms.download.DownloadManager;
import cn.m15.isms.download.DownloadRequest;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.PlusManager;
import cn.m15.isms.util.SmileyParser;
import cn.m15.isms.xmpp.AudioPlayer;
import cn.m15.isms.xmpp.FileUploader;
import cn.m15.isms.xmpp.Callback;

/**
 * Row view that is its own click, long-click, touch and AudioPlayer callback listener;
 * onFinishInflate must run before setMessage because setMessage uses the views found there.
 */
public class MessageListItem extends RelativeLayout implements
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		Callback {
	private static final String imageDirectory = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/image";
	private static String logTag = "MessageListItem";

	private TextView nameText;
	private TextView rightNameText;
	private TextView statusText;
	private ImageView rightAvatar;
	private ImageView leftAvatar;

	private TextView bodyText;
	private TextView leftBodyText;

	private ViewGroup mediaContainer;
	private ViewGroup rightMediaContainer;

	private ImageView mediaImage;
	private ImageView rightMediaImage;
	private ImageButton mediaButton;
	private ImageButton rightMediaButton;

	public TextView progressText;

	/**
	 * Thumbnail bitmap currently shown by mediaImage or rightMediaImage; releaseImages recycles it
	 * and sets it to null.
	 */
	private Bitmap currentBitmap;
	MessageItem message;
	DownloadManager downloader;
	private AudioPlayer audioPlayer;
	private FileUploader uploader;

	ComposeMessageActivity activity;
	/**
	 * progressTask and progressTimer are created together by startProgressPolling and stay null
	 * until the first pending download is found for this row.
	 */
	TimerTask progressTask;
	Timer progressTimer;

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast makes this view usable only inside a ComposeMessageActivity; inflating it with
		// any other context throws ClassCastException.
		activity = (ComposeMessageActivity) context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		nameText = (TextView) findViewById(R.id.text_view);
		rightNameText = (TextView) findViewById(R.id.rightText_view);
		bodyText = (TextView) findViewById(R.id.isms_body_text_view);
		leftBodyText = (TextView) findViewById(R.id.msg_leftbody_text_view);
		rightAvatar = (ImageView) findViewById(R.id.isms_avatar);
		leftAvatar = (ImageView) findViewById(R.id.left_avatar);
		statusText = (TextView) findViewById(R.id.status_text);

		// Both body views must exist in the layout, or these calls throw NullPointerException.
		bodyText.setOnTouchListener(this);
		leftBodyText.setOnTouchListener(this);
	}

	/**
	 * Rebinds every view for item, because a recycled row keeps the visibility it had for its
	 * previous message. A ViewStub can be found by its stub id only until it is inflated, since
	 * inflation replaces it in the hierarchy; after that the stub lookups return null, and the
	 * code falls back to the container id.
	 */
	public final void setMessage(MessageItem item) {
		this.message = item;
		ViewStub leftContainerStub = (ViewStub) findViewById(R.id.left_container_stub);
		ViewStub rightContainerStub = (ViewStub) findViewById(R.id.right_container_stub);
		setLongClickable(false);
		SmileyParser smileyParser = SmileyParser.getInstance();
		// Empty or null bodies become "" instead of going through SmileyParser.
		CharSequence body = TextUtils.isEmpty(this.message.body) ? ""
				: smileyParser.addSmileys(this.message.body);

		Drawable drawable = PlusManager.getInstance().getIcon(
				item.pluginType);

		// Only attachmentId above 0 takes the media path; 0 or a negative id is drawn as text.
		if (this.message.attachmentId > 0L) {
			downloader = DownloadManager.getInstance();
			audioPlayer = AudioPlayer.getInstance();
			uploader = FileUploader.getInstance();

			AudioPlayer.addListener(this);
			// Attachments are laid out only for pluginType 3; with any other pluginType both
			// switches below are skipped and the row keeps its earlier state.
			if (this.message.pluginType == 3) {
				switch (this.message.box) {
				case 1:
					// Hides the opposite container, using the stub if it was never inflated or the
					// inflated container otherwise.
					if (rightContainerStub != null) {
						rightContainerStub.setVisibility(View.GONE);
					} else {
						findViewById(R.id.right_container).setVisibility(
								View.GONE);
					}
					View leftStubView;
					if (leftContainerStub != null) {
						leftStubView = leftContainerStub.inflate();
					} else {
						leftStubView = findViewById(R.id.left_container);
						leftStubView.setVisibility(View.VISIBLE);
					}
					mediaContainer = (ViewGroup) leftStubView
							.findViewById(R.id.left_media_container);
					mediaImage = (ImageView) leftStubView
							.findViewById(R.id.left_media_image_view);
					mediaButton = (ImageButton) leftStubView
							.findViewById(R.id.left_media_button);
					progressText = (TextView) leftStubView
							.findViewById(R.id.progress_text);
					mediaImage.setOnClickListener(this);
					mediaButton.setOnClickListener(this);
					mediaImage.setOnLongClickListener(this);
					mediaButton.setOnLongClickListener(this);
					String mimetype = this.message.mimeType;
					progressText.setVisibility(View.GONE);
					// With a local thumbnail the picture is drawn and the full-size "/m/" queue is
					// checked only to resume polling. Without one, a thumbnail download is queued
					// unless the same "/t/" URL is already pending.
					if (mimetype.startsWith("image/")) {
						if (!TextUtils.isEmpty(this.message.thumbnail)) {
							currentBitmap = loadBitmap(this.message.thumbnail);
							mediaImage.setImageBitmap(currentBitmap);
							// isDownloadQueued appends resourceId itself, so callers pass only the
							// prefix; a resourceId "42" checks filesUrl + "/m/42".
							isDownloadQueued(ApiConfig.filesUrl + "/m/");
						} else if (!isDownloadQueued(ApiConfig.filesUrl + "/t/")) {
							// Without a network the rest of the item layout is left untouched
							if (!NetworkUtils.isNetworkAvailable(activity)) {
								// The break leaves the box switch before the shared left-side
								// setup below, but the status switch after it still runs.
								break;
							}
							mediaImage
									.setImageBitmap(BitmapFactory
											.decodeResource(
													activity.getResources(),
													R.drawable.ic_launcher));

							// The thumbnail is fetched from the "/t/" URL into the
							// "/isms/thumbnail" location, while the placeholder icon is shown
							// until then.
							DownloadRequest request = new DownloadRequest(
									this.message, "/isms/thumbnail");
							downloader.enqueue(activity,
									ApiConfig.filesUrl + "/t/"
											+ this.message.resourceId,
									request);
							startProgressPolling(ApiConfig.filesUrl + "/t/"
									+ this.message.resourceId);
							progressText.setVisibility(View.VISIBLE);
						}
						mediaImage.setVisibility(View.VISIBLE);
						mediaButton.setVisibility(View.GONE);
					} else if (mimetype.startsWith("audio/")) {
						// The queue check runs before the icon is chosen because it also starts
						// polling when a download is pending.
						boolean queued = isDownloadQueued(ApiConfig.filesUrl + "/m/");
						// The row that owns AudioPlayer.playingId shows the playing icon while
						// audio plays and the idle icon otherwise; other rows show the download
						// icon until localPath is set.
						if (this.message.attachmentId == AudioPlayer.playingId) {
							if (audioPlayer.playing) {
								mediaButton
										.setImageResource(R.drawable.chatfrom_voice_playing);
							} else {
								mediaButton
										.setImageResource(R.drawable.chatfrom_voice_playing_f3);
							}
						} else if (TextUtils.isEmpty(this.message.localPath)) {
							mediaButton
									.setImageResource(R.drawable.chatfrom_voice_download);
						} else {
							mediaButton
									.setImageResource(R.drawable.chatfrom_voice_playing_f3);
						}
						if (queued) {
							progressText.setVisibility(View.VISIBLE);
						}
						mediaImage.setVisibility(View.GONE);
						mediaButton.setVisibility(View.VISIBLE);
					} else if (mimetype.startsWith("misc")) {
						boolean queued = isDownloadQueued(ApiConfig.filesUrl + "/m/");
						if (TextUtils.isEmpty(this.message.localPath)) {
							mediaImage
									.setImageBitmap(BitmapFactory
											.decodeResource(
													activity.getResources(),
													R.drawable.file_download));
						} else {
							mediaImage
									.setImageBitmap(BitmapFactory
											.decodeResource(
													activity.getResources(),
													R.drawable.file));
						}
						if (queued) {
							progressText.setVisibility(View.VISIBLE);
						}
						mediaImage.setVisibility(View.VISIBLE);
						mediaButton.setVisibility(View.GONE);
					}
					// Shared left-side setup: the timestamp goes into nameText and every
					// right-side and text-body view is hidden.
					leftAvatar.setImageResource(R.drawable.rounded_rect_icon);
					mediaContainer.setVisibility(View.VISIBLE);
					mediaContainer.setBackgroundResource(R.drawable.from_holo_light);
					nameText.setText(this.message.timestamp);
					nameText.setVisibility(View.VISIBLE);
					leftAvatar.setVisibility(View.VISIBLE);
					bodyText.setVisibility(View.GONE);
					leftBodyText.setVisibility(View.GONE);
					rightAvatar.setVisibility(View.GONE);
					statusText.setVisibility(View.GONE);
					rightNameText.setVisibility(View.GONE);	
					break;
		
				// Boxes 2 through 8 share the right-side layout; the status switch below sets the
				// text for some of them.
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
	 
					if (leftContainerStub != null) {
						leftContainerStub.setVisibility(View.GONE);
					} else {
						findViewById(R.id.left_container).setVisibility(
								View.GONE);
					}
					View rightStubView;
					if (rightContainerStub != null) {
						rightStubView = rightContainerStub.inflate();
					} else {
						rightStubView = findViewById(R.id.right_container);
						rightStubView.setVisibility(View.VISIBLE);
					}
					rightMediaContainer = (ViewGroup) rightStubView
							.findViewById(R.id.right_media_container);
					rightMediaImage = (ImageView) rightStubView
							.findViewById(R.id.right_media_image_view);
					rightMediaButton = (ImageButton) rightStubView
							.findViewById(R.id.right_media_button);
					rightMediaImage.setOnClickListener(this);
					rightMediaButton.setOnClickListener(this);
					rightMediaImage.setOnLongClickListener(this);
					rightMediaButton.setOnLongClickListener(this);
					String mimeType = this.message.mimeType;

					if (mimeType.startsWith("image/")) {
						// No download is queued on this side; a missing thumbnail file falls back
						// to the launcher icon inside loadBitmap.
						currentBitmap = loadBitmap(this.message.thumbnail);
						rightMediaImage.setImageBitmap(currentBitmap);
						rightMediaImage.setVisibility(View.VISIBLE);
						rightMediaButton.setVisibility(View.GONE);
					} else if (mimeType.startsWith("audio/")) {
						// Same icon rule as the left side, except that no download icon is used
						// here.
						if (this.message.attachmentId == AudioPlayer.playingId) {
							if (audioPlayer.playing) {
								rightMediaButton
										.setImageResource(R.drawable.chatfrom_voice_playing);
							} else {
								rightMediaButton
										.setImageResource(R.drawable.chatfrom_voice_playing_f3);
							}
						} else {
							rightMediaButton
									.setImageResource(R.drawable.chatfrom_voice_playing_f3);
						}
						rightMediaImage.setVisibility(View.GONE);
						rightMediaButton.setVisibility(View.VISIBLE);
					} else if (mimeType.startsWith("misc")) {
						rightMediaImage
								.setImageBitmap(BitmapFactory.decodeResource(
										activity.getResources(),
										R.drawable.file));
						rightMediaImage.setVisibility(View.VISIBLE);
						rightMediaButton.setVisibility(View.GONE);
					}
					rightAvatar.setImageResource(R.drawable.rounded_rect_icon);
					rightMediaContainer.setVisibility(View.VISIBLE);
					rightMediaContainer.setBackgroundResource(R.drawable.to_holo_light);
					
					rightNameText.setVisibility(View.VISIBLE);
					rightNameText.setText(this.message.timestamp);
					
					bodyText.setVisibility(View.GONE);
					leftBodyText.setVisibility(View.GONE);
					leftAvatar.setVisibility(View.GONE);
					rightAvatar.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				
				// Sets the status text for attachment rows: box 7 reads as sent only after a
				// resourceId is set. Box 1, 3 and 6 keep whatever text was there before.
				switch (this.message.box) {
				case 2:
					statusText.setText(R.string.compose_sent_reported);
					break;
				case 4:
					statusText.setText(R.string.compose_sending);
					break;
				case 5:
					statusText.setText(R.string.compose_failed);
					break;
				case 7:
					if (!TextUtils.isEmpty(this.message.resourceId)) {
						statusText.setText(R.string.compose_sent);
					} else {
						statusText.setText(R.string.compose_sending);
					}
					break;
				case 8:
					statusText.setText(R.string.compose_draft);
					break;
				default:
					break;
				}
			}
		} else {
			// Text messages need neither media container, so both are hidden, whether still stubs
			// or already inflated.
			if (leftContainerStub != null) {
				leftContainerStub.setVisibility(View.GONE);
			} else {
				findViewById(R.id.left_container).setVisibility(View.GONE);
			}

			if (rightContainerStub != null) {
				rightContainerStub.setVisibility(View.GONE);
			} else {
				findViewById(R.id.right_container).setVisibility(View.GONE);
			}
			
			// Box 1 is drawn on the left with the plugin icon as avatar; the right-side boxes use
			// bodyText and hand the timestamp and status to showStatusText. Box 3 and unknown
			// values hit default and change nothing.
			switch (item.box) {
			case 1:
				leftBodyText.setText(body);
				rightAvatar.setVisibility(View.GONE);
				bodyText.setVisibility(View.GONE);
				rightNameText.setVisibility(View.GONE);
				leftAvatar.setVisibility(View.VISIBLE);
				leftBodyText.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.GONE);
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(this.message.timestamp);
				leftAvatar.setImageDrawable(drawable);
				break;

			case 2:
				bodyText.setText(body);
				rightAvatar.setVisibility(View.VISIBLE);
				rightAvatar.setImageDrawable(drawable);
				bodyText.setBackgroundResource(R.drawable.to_holo_light);
				bodyText.setVisibility(View.VISIBLE);
				leftBodyText.setVisibility(View.GONE);
				leftAvatar.setVisibility(View.GONE);
				// showStatusText chooses among the status strings from the box value passed here,
				// not from item.box, which is why box 4 and box 6 both pass 6.
				showStatusText(2, item.pluginType);
				break;
			case 4:
			case 6:

				bodyText.setText(body);
				rightAvatar.setVisibility(View.VISIBLE);
				rightAvatar.setImageDrawable(drawable);
				bodyText.setBackgroundResource(R.drawable.to_holo_light);
				bodyText.setVisibility(View.VISIBLE);
				leftBodyText.setVisibility(View.GONE);
				leftAvatar.setVisibility(View.GONE);
				showStatusText(6, item.pluginType);
				break;
			case 5:
				
				bodyText.setText(body);
				rightAvatar.setVisibility(View.VISIBLE);
				rightAvatar.setImageDrawable(drawable);
				// Only box 5 swaps in the to_holo_light_failed background.
				bodyText.setBackgroundResource(R.drawable.to_holo_light_failed);
				bodyText.setVisibility(View.VISIBLE);
				leftBodyText.setVisibility(View.GONE);
				leftAvatar.setVisibility(View.GONE);
				showStatusText(5, item.pluginType);
				break;
			case 7:

				bodyText.setText(body);
				rightAvatar.setVisibility(View.VISIBLE);
				rightAvatar.setImageDrawable(drawable);
				bodyText.setBackgroundResource(R.drawable.to_holo_light);
				bodyText.setVisibility(View.VISIBLE);
				leftBodyText.setVisibility(View.GONE);
				leftAvatar.setVisibility(View.GONE);
				showStatusText(7, item.pluginType);
				break;
			// Box 8 sets the timestamp and compose_draft itself instead of calling showStatusText.
			case 8:
				nameText.setVisibility(View.GONE);
				rightNameText.setVisibility(View.VISIBLE);
				rightNameText.setText(this.message.timestamp);
			    bodyText.setText(body);
				rightAvatar.setVisibility(View.VISIBLE);
				rightAvatar.setImageDrawable(drawable);
				bodyText.setBackgroundResource(R.drawable.to_holo_light);
				bodyText.setVisibility(View.VISIBLE);
				leftBodyText.setVisibility(View.GONE);
				leftAvatar.setVisibility(View.GONE);
				statusText.setText(R.string.compose_draft);
				statusText.setVisibility(View.VISIBLE);
			      break;
			default:
				break;
			}
		}
	}

	
	/**
	 * Moves the timestamp to the right-side label and maps showBox to a status string. For
	 * pluginType 3, box 7 gives compose_sent. For other plugins, box 2 gives compose_sent_reported
	 * when deliveryStatus is 0 and compose_sent for any other value. Unmatched boxes keep the
	 * previous text, but it is still made visible.
	 */
	private void showStatusText(int showBox, int pluginType) {
		nameText.setVisibility(View.GONE);
		rightNameText.setVisibility(View.VISIBLE);
		rightNameText.setText(message.timestamp);
		if (pluginType == 3) {
			switch (showBox) {
			case 2:
				statusText.setText(R.string.compose_sent_reported);
				break;
			case 4:
			case 6:
				statusText.setText(R.string.compose_sending);
				break;
			case 5:
				statusText.setText(R.string.compose_failed);
				break;	
			case 7:
				statusText.setText(R.string.compose_sent);
				break;
			default:
				break;
			}
		} else {
			switch (showBox) {
			case 2:
				if (this.message.deliveryStatus == 0) {
				statusText.setText(R.string.compose_sent_reported);
				} else {
					statusText.setText(R.string.compose_sent);
				}
				break;
			case 4:
			case 6:
				statusText.setText(R.string.compose_sending);
				break;
			case 5:
				statusText.setText(R.string.compose_failed);
				break;
			default:
				break;
			}
		}
		statusText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_media_image_view:
			// With no local file the left media view queues the full-size "/m/" download once,
			// sending images to "/isms/image" and everything else to "/isms/file".
			if (TextUtils.isEmpty(this.message.localPath)) {
				if (!isDownloadQueued(ApiConfig.filesUrl + "/m/")) {
					if (this.message.mimeType.startsWith("image/")) {
						DownloadRequest request = new DownloadRequest(
								this.message, "/isms/image");
						downloader.enqueue(activity, ApiConfig.filesUrl + "/m/"
								+ this.message.resourceId, request);
					} else {
						DownloadRequest request = new DownloadRequest(
								this.message, "/isms/file");
						downloader.enqueue(activity, ApiConfig.filesUrl + "/m/"
								+ this.message.resourceId, request);
					}
					startProgressPolling(ApiConfig.filesUrl + "/m/"
							+ this.message.resourceId);
					// The toast and progress label are shown only when a new download was queued,
					// not when one is already pending.
					Toast.makeText(activity, R.string.add_to_download,
							Toast.LENGTH_SHORT).show();
					progressText.setVisibility(View.VISIBLE);
				}
			} else {
				if (this.message.mimeType.startsWith("image/")) {
					Intent viewIntent = new Intent();
					// useViewImage stays true only when no activity handles ACTION_VIEW, so the
					// built-in ViewImage screen is used then. Any other exception ends the click
					// silently.
					boolean useViewImage = true;
					try {
						viewIntent.setAction(Intent.ACTION_VIEW);
						viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						viewIntent.setDataAndType(Uri.fromFile(new File(
								this.message.localPath)), "image/jpg");
						activity.startActivity(viewIntent);
						useViewImage = false;
					} catch (ActivityNotFoundException e) {

					} catch (Exception exception) {
						useViewImage = false;
					}
					if (useViewImage) {
						Intent imageIntent = new Intent(activity, ViewImage.class);
						imageIntent.putExtra("localpath", this.message.localPath);
						activity.startActivity(imageIntent);
					}
				} else {
					// Non-image attachments that are already downloaded open the file-information
					// dialog.
					showFileInfo();
				}
			}
			break;
		case R.id.left_media_button:
			// Audio without a local file is queued into "/isms/audio" instead of played.
			if (TextUtils.isEmpty(this.message.localPath)) {
				if (!isDownloadQueued(ApiConfig.filesUrl + "/m/")) {
						DownloadRequest request = new DownloadRequest(
								this.message, "/isms/audio");
						downloader.enqueue(activity, ApiConfig.filesUrl + "/m/"
								+ this.message.resourceId, request);
						startProgressPolling(ApiConfig.filesUrl + "/m/"
								+ this.message.resourceId);
						Toast.makeText(activity, R.string.add_to_download,
								Toast.LENGTH_SHORT).show();
						progressText.setVisibility(View.VISIBLE);
					}
			}
			else {
				// Starting a different row stops the current clip first and takes over the static
				// playingId. Clicking the row that already owns playingId toggles between stop and
				// replay.
				if(AudioPlayer.playingId != this.message.attachmentId) {
					if(audioPlayer.playing) audioPlayer.stop();
					AudioPlayer.playingId = this.message.attachmentId;
					audioPlayer.play(activity, this.message.localPath);
					mediaButton.setImageResource(R.drawable.chatfrom_voice_playing);
				}
				else {
					if (audioPlayer.playing) {
						audioPlayer.stop();
						mediaButton.setImageResource(R.drawable.chatfrom_voice_playing_f3);
					} else {
						AudioPlayer.playingId = this.message.attachmentId;
						audioPlayer.play(activity, this.message.localPath);
						mediaButton.setImageResource(R.drawable.chatfrom_voice_playing);
					}
				}
			}
			break;
		// The right-side image is opened from localPath without a download check.
		case R.id.right_media_image_view:
			if (this.message.mimeType.startsWith("image/")) {
				Intent viewIntent = new Intent();
				boolean useViewImage = true;
				try {
					viewIntent.setAction(Intent.ACTION_VIEW);
					viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					viewIntent.setDataAndType(Uri.fromFile(new File(
							this.message.localPath)), "image/jpg");
					activity.startActivity(viewIntent);
					useViewImage = false;
				} catch (ActivityNotFoundException e) {

				} catch (Exception exception) {
					useViewImage = false;
				}
				if (useViewImage) {
					Intent imageIntent = new Intent(activity, ViewImage.class);
					imageIntent.putExtra("localpath", this.message.localPath);
					activity.startActivity(imageIntent);
				}
			} else {
				showFileInfo();
			}
			break;
		// Same toggle rule as left_media_button, but without the download branch.
		case R.id.right_media_button:
			if(AudioPlayer.playingId != this.message.attachmentId) {
				if(audioPlayer.playing) audioPlayer.stop();
				AudioPlayer.playingId = this.message.attachmentId;
				audioPlayer.play(activity, this.message.localPath);
				rightMediaButton.setImageResource(R.drawable.chatfrom_voice_playing);
			}
			else {
				if (audioPlayer.playing) {
					audioPlayer.stop();
					rightMediaButton.setImageResource(R.drawable.chatfrom_voice_playing_f3);
				} else {
					AudioPlayer.playingId = this.message.attachmentId;
					audioPlayer.play(activity, this.message.localPath);
					rightMediaButton.setImageResource(R.drawable.chatfrom_voice_playing);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates at most one timer per row: later calls, even with another URL, do nothing while
	 * progressTimer is set. The timer is a daemon thread that runs MessageUpdateTask at once and
	 * then every 1000 ms.
	 */
	private void startProgressPolling(String url) {
		if (progressTimer == null) {
			progressTask = new MessageUpdateTask(this, url);
			progressTimer = new Timer(true);
			progressTimer.schedule(progressTask, 0L, 1000L);
		}
	}

	@Override
	public final void onComplete() {
		int id;
		if(message.attachmentId == AudioPlayer.playingId) {
			if(audioPlayer.playing)
				id = R.drawable.chatfrom_voice_playing;
			else
				id = R.drawable.chatfrom_voice_playing_f3;
		}
		else {
			id = R.drawable.chatfrom_voice_playing_f3;
		}
		if(this.message.box == 1) {
			if(TextUtils.isEmpty(message.localPath)) id = R.drawable.chatfrom_voice_download;
			mediaButton.setImageResource(id);
		} else {
			rightMediaButton.setImageResource(id);
		}
	}

	/**
	 * Unregisters from AudioPlayer, then detaches the bitmap from both image views before
	 * recycling it, so neither view keeps a recycled bitmap. Any exception is printed and ignored.
	 */
	public final void releaseImages() {
		AudioPlayer.removeListener(this);
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			try {
				if (rightMediaImage != null)
					rightMediaImage.setImageBitmap(null);
				if (mediaImage != null)
					mediaImage.setImageBitmap(null);
				currentBitmap.recycle();
				currentBitmap = null;
				System.gc();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the file at path with purgeable, input-shareable options. A null decode, a missing
	 * file, an OutOfMemoryError or a NullPointerException such as from a null path all yield the
	 * launcher icon, and the stream is closed in finally.
	 */
	private Bitmap loadBitmap(String path) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream input = null;
		try {
			Uri uri = Uri.fromFile(new File(path));
			input = activity.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(input, null, options);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.ic_launcher);
			}
			return bitmap;
		} catch (FileNotFoundException ex) {
			Log.w(logTag, ex.getMessage(), ex);
			bitmap = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.ic_launcher);
		} catch (OutOfMemoryError ex) {
			Log.w(logTag, ex.getMessage(), ex);
			bitmap = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.ic_launcher);
		} catch (NullPointerException ex) {
			Log.w(logTag, ex.getMessage(), ex);
			bitmap = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.ic_launcher);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.w(logTag, e.getMessage(), e);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Builds prefix + resourceId and asks the downloader for its index, where -1 means not
	 * pending. A match also starts progress polling for that URL.
	 */
	private boolean isDownloadQueued(String url) {
		boolean queued = false;
		int i = downloader.indexOf(url + this.message.resourceId);
		if (i != -1) {
			Log.v("download", "recourcesID=" + this.message.resourceId + "----i="
					+ i);
			startProgressPolling(url + this.message.resourceId);
			queued = true;
		}
		return queued;
	}

	public boolean onLongClick(View view) {
		// The listener is created and not kept; returning false leaves the long click unconsumed.
		new DeleteMessageClickListener(this, this.message.uri, this.message.locked);
		return false;
	}

	// Resolves the MIME type of the local attachment, falling back to the text after the last dot
	static String getMimeType(MessageListItem item) {
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String extension = MimeTypeMap
				.getFileExtensionFromUrl(item.message.localPath);
		// A path such as "/x/clip.amr" yields "amr" through the fallback when MimeTypeMap finds no
		// extension; a path without any dot leaves the extension empty.
		if (TextUtils.isEmpty(extension)) {
			int dotIndex = item.message.localPath.lastIndexOf('.');
			if (dotIndex >= 0) {
				extension = item.message.localPath.substring(dotIndex + 1);
			}
		}
		return mimeTypeMap.getMimeTypeFromExtension(extension);
	}

	/**
	 * Shows name, size and path of the downloaded file in a dialog, with an OK button and a share
	 * button.
	 */
	private void showFileInfo() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View fileLayout = inflater.inflate(R.layout.file_info, null);
		
		TextView fileNameView = (TextView) fileLayout
				.findViewById(R.id.file_name);
		TextView sizeView = (TextView) fileLayout.findViewById(R.id.file_size);
		TextView pathView = (TextView) fileLayout.findViewById(R.id.file_path);
		fileNameView.setText(activity.getString(R.string.file_name)
				+ this.message.filename);
		File file = new File(this.message.localPath);
		// The file_size resource is the format string and File.length() is its long argument; a
		// missing file reports 0.
		sizeView.setText(String.format(
				activity.getString(R.string.file_size), file.length()));
		pathView.setText(activity.getString(R.string.file_path)
				+ this.message.localPath);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.file_information)
				.setView(fileLayout)
				.setPositiveButton(android.R.string.ok,
						new EmptyMessageClickListener(this))
				.setNeutralButton(R.string.share,
						new FileInfoShareClickListener(this)).show();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.getId();
		return false;
	}
}
