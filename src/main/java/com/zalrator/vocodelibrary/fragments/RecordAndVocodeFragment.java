/*
 * Drives the record-and-vocode screen: it binds to a vocoding service, turns button taps into
 * start and stop calls on that service, and shows the result through button states and drawable
 * animations. The service binder arrives asynchronously through mConnection, so the record, play
 * and reverse tap handlers return early until it is set. When the service finishes work it sends
 * messages to WeakHandler, which runs the same onRecordStopped and onPlayStopped paths a tap
 * would. Recording and playback lock each other out by disabling the other button. The slider maps
 * its position onto a speed factor stored in AppState, and ads are set up per view unless the
 * build is marked ad-free.
 */
package com.zalrator.vocodelibrary.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavDescriptor;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.Constants;
import com.zalrator.vocodelibrary.utilities.Log;
import com.zalrator.vocodelibrary.utilities.MemSentry;
import com.zalrator.vocodelibrary.utilities.OnProgressUpdate;
import com.zalrator.vocodelibrary.utilities.Toaster;
import com.zalrator.vocodelibrary.utilities.Utils;
import com.zalrator.vocodelibrary.views.AudioImageAdapter;
import com.zalrator.vocodelibrary.views.TimelineGallery;
import com.zalrator.vocodelibrary.views.TimelineGalleryAdapterView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecordAndVocodeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
													CompoundButton.OnCheckedChangeListener,
													TimelineGalleryAdapterView.OnItemSelectedListener {
	public static final String TAG = "RecordAndVocodeFragment";

	/**
	 * Values of Message.what that WeakHandler.handleMessage dispatches on; any other value is
	 * ignored.
	 */
	public static final int MSG_HANDLE_ERROR = 0;
	public static final int MSG_RECORD_FINISHED = 1;
	public static final int MSG_PLAYBACK_FINISHED = 2;
	public static final int MSG_PROGRESS_UPDATE = 3;
	public static final int MSG_TOAST = 4;
	public static final int MSG_SAVING_FINISHED = 5;
	
	AppState state = AppState.getInstance();
	/**
	 * Created anew on each attach and nulled on detach; the service receives it through
	 * setErrorHandler.
	 */
	WeakHandler handler;
	
	@InjectView(R.id.record_stop_button) ImageView recordButton;
	
	@InjectView(R.id.play_pause_button) ImageView playButton;
	
	@InjectView(R.id.slow_fast_seeker) SeekBar slowFastSeekBar;
	
	@InjectView(R.id.effectGallery) TimelineGallery gallery;
	
	@InjectView(R.id.gears) ImageView gears;

	@InjectView(R.id.gears_bottom) ImageView gearsBottom;

	@InjectView(R.id.pipes) ImageView pipes;

	@InjectView(R.id.save_send_button) ImageView saveButton;
	
	@InjectView(R.id.background) ImageView background;

	/**
	 * Set only when the banner slot is an AdLayout; adViewSimple holds whichever ad view was
	 * loaded so refreshLandscapeValues can show or hide it.
	 */
	private AdLayout adView;

	private View adViewSimple;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	VocodeService.VocodeBinder vocodeService;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The handler is made before binding so that onServiceConnected can hand it to the
		// service. Because the instance is retained, a binder from an earlier attachment may still
		// be held, and it is given the new handler at once.
		handler = new WeakHandler(this);
		if(vocodeService != null) {
			vocodeService.setErrorHandler(handler);
		}
		getActivity().bindService(new Intent(getActivity(), VocodeService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		handler = null;
		getActivity().unbindService(mConnection);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps vocodeService and the other fields across configuration
		// changes; onCreateView still runs again and injects the new views.
		setRetainInstance(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen stops any recording or playback in the service; the button states are
		// not changed here.
		if(vocodeService != null) {
			vocodeService.stopRecording();
			vocodeService.stopPlaying();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Log.isS) {
			Utils.logHeap(TAG, "Memory before view: ");
		}
		
		MemSentry sentry = MemSentry.getInstance();
		sentry.calculateQuality(this.getActivity());

		// Clears whatever the container already holds; the new layout is then inflated without
		// being attached to it.
		container.removeAllViews();
		View root = inflater.inflate(R.layout.frag_record, container, false);
		
		ButterKnife.inject(this, root);
		
		// The images come from MemSentry after calculateQuality has run for this activity. The
		// animation helpers cast these drawables, so gears and pipes need animation lists,
		// gearsBottom a rotate drawable wrapping one, and the save button a state list.
		background.setImageResource(sentry.getBackgroundResource());

		gears.setImageResource(sentry.getGearsDrawable());
		gearsBottom.setImageResource(sentry.getRotatableGearsDrawable());
		pipes.setImageResource(sentry.getPipesDrawable());
		saveButton.setImageResource(sentry.getSaveDrawable());
		
		slowFastSeekBar.setOnSeekBarChangeListener(this);

		AudioImageAdapter imageAdapter = new AudioImageAdapter(getActivity());
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(this);
		
		
		// Ad-free builds hide the ad container instead of calling initAds, so adViewSimple is
		// never set there.
		if (!getResources().getBoolean(R.bool.is_adfree)) {
			initAds(root);
		} else {
			root.findViewById(R.id.adView).setVisibility(View.GONE);
		}
	
		// The three animation calls are posted with a 100 ms delay, so they run after onCreateView
		// has returned the view. The screen then opens with the save orb animating and the gears
		// and pipes stopped.
		saveButton.postDelayed(new Runnable() {
			public void run() {
				startSaveOrbAnims();
			}
		}, 100 /* ms */);
		
		gears.postDelayed(new Runnable() {
			public void run() {
				stopGearAnims();
			}
		}, 100 /* ms */);
		
		pipes.postDelayed(new Runnable() {
			public void run() {
				stopPipesAnims();
			}
		}, 100 /* ms */);
		
		refreshLandscapeValues();

		if (Log.isS) {
			Utils.logHeap(TAG, "Memory after view: ");
		}

		return root;
	}

	/**
	 * Reads two booleans from resources, which can differ per configuration, and shows or hides
	 * the side gears, the pipes and the loaded ad view to match. It can be called again without
	 * inflating the layout again.
	 */
	public void refreshLandscapeValues() {
		boolean showGearSides = getResources().getBoolean(R.bool.gears_show_sides);
		gears.setVisibility(showGearSides ? View.VISIBLE : View.GONE);
		pipes.setVisibility(showGearSides ? View.VISIBLE : View.GONE);

		boolean adsVisible = getResources().getBoolean(R.bool.ads_visible);
		if (adViewSimple != null) {
			adViewSimple.setVisibility(adsVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("WrongViewCast")
	private void initAds(View root) {
		View view = root.findViewById(R.id.adView);
		View viewSquare = root.findViewById(R.id.adViewSquare);
		
		// On API level 8 or below no ad is loaded.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// When either slot holds an AdView, the banner slot wins; the square slot is loaded
			// only when the banner is not an AdView.
			if (view instanceof AdView || viewSquare instanceof AdView) {
				if (view instanceof AdView) {
					((AdView) view).loadAd(new AdRequest.Builder()
							.addTestDevice("8507B6750A08E9F2B0726BC811FE6F6A")
							.addTestDevice("E89AD32AD84CB21B984D93F5664FD432")
							.build());
					adViewSimple = view;
				} else {
					((AdView) viewSquare).loadAd(new AdRequest.Builder()
					.addTestDevice("8507B6750A08E9F2B0726BC811FE6F6A")
					.addTestDevice("E89AD32AD84CB21B984D93F5664FD432")
					.build());
					adViewSimple = viewSquare;
				}
			} else if (view instanceof AdLayout) {
				if (Log.isS) {
					AdRegistration.enableLogging(true);
					AdRegistration.enableTesting(true);
				}
				adView = (AdLayout)view;
				adViewSimple = adView;

				try {
		            //Set the key before making call to AdRequest
					AdRegistration.setAppKey(getString(R.string.amz_app_key));
				} catch (Exception e) {
					if (Log.isV) {
						Log.e(TAG, "Exception thrown: " + e.toString());
					}
					// Without an app key no ad is requested, but adViewSimple is already set and
					// its visibility is still switched by refreshLandscapeValues.
					return;
				}

				//Request a new ad from the Ad Network
				AdTargetingOptions adOptions = new AdTargetingOptions().enableGeoLocation(true);
				adView.loadAd(adOptions);
			}
			
					
		}
	}
	
	private void startGearAnims() {
		// Setting the view as callback lets each frame invalidate it; setVisible(true, true)
		// restarts the list from its first frame before start.
		AnimationDrawable gearsAnim = (AnimationDrawable) gears.getDrawable();
		gearsAnim.setCallback(gears);
		gearsAnim.setVisible(true, true);
		gearsAnim.start();

		RotateDrawable gearsBottomDrawable = (RotateDrawable) gearsBottom.getDrawable();
		// The bottom gears sit inside a RotateDrawable, so the inner animation's callback is the
		// wrapper, which passes invalidations on to the view.
		AnimationDrawable gearBottomAnim = (AnimationDrawable) gearsBottomDrawable.getDrawable();
		gearBottomAnim.setCallback(gearsBottomDrawable);
		gearBottomAnim.setVisible(true, true);
		gearBottomAnim.start();
	}

	private void stopGearAnims() {
		AnimationDrawable gearsAnim = (AnimationDrawable) gears.getDrawable();
		gearsAnim.stop();

		RotateDrawable gearsBottomDrawable = (RotateDrawable) gearsBottom.getDrawable();
		AnimationDrawable gearBottomAnim = (AnimationDrawable) gearsBottomDrawable.getDrawable();
		gearBottomAnim.stop();
	}

	private void startPipesAnims() {
		AnimationDrawable anim = (AnimationDrawable) pipes.getDrawable();
		anim.setCallback(pipes);
		anim.setVisible(true, true);
		anim.start();
	}

	private void stopPipesAnims() {
		AnimationDrawable anim = (AnimationDrawable) pipes.getDrawable();
		anim.stop();
	}

	private void startSaveOrbAnims() {
		// Only the drawable for the save button's current state is animated, and only when it is
		// an animation list; stopSaveOrbAnims applies the same check.
		StateListDrawable draws = (StateListDrawable) saveButton.getDrawable();
		Drawable drawable = draws.getCurrent();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable) drawable;
			anim.setCallback(draws);
			anim.setVisible(true, true);
			anim.start();
		}
	}

	private void stopSaveOrbAnims() {
		StateListDrawable draws = (StateListDrawable) saveButton.getDrawable();
		Drawable drawable = draws.getCurrent();
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable) drawable;
			anim.stop();
		}
	}

	/**
	 * Created with the fragment, so it exists before onAttach passes it to bindService, and the
	 * same instance later goes to unbindService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Called once the service is bound; keep its binder and route
	        // its errors to our handler.
	    	vocodeService = (VocodeService.VocodeBinder) service;
			vocodeService.setErrorHandler(handler);
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // Called when the connection with the service is lost.
	    	vocodeService = null;
	    }
	};

	@Override
	public void onNothingSelected(TimelineGalleryAdapterView<?> parent) {
	}

	@Override
	public void onItemSelected(TimelineGalleryAdapterView<?> parent,
			View view, int position, long id) {
		// Selections made before the service connects change nothing, and no carrier is loaded for
		// them later.
		if(vocodeService == null) {
			if(Log.isD) {
				Log.v(TAG, "Ignoring carrier set request.");
			}
			return;
		}
		
		AudioImageAdapter adapter = (AudioImageAdapter) parent.getAdapter();
		
		// The carrier file name is the item's fileId with ".wav" appended.
		WavDescriptor wavDescriptor = adapter.getItem(position);
		vocodeService.loadCarrier(wavDescriptor.fileId + ".wav");
	}
	 
	/**
	 * Receives the outcome reported by the service, not the requested state, so a failed start
	 * goes through onRecordStopped.
	 */
	private void onRecordToggled(boolean isStarted) {
		if(isStarted) {
			onRecordStarted();
		} else {
			onRecordStopped();
		}
	}

	/**
	 * Recording runs the gears, stops the pipes and save orb, marks the record button checked and
	 * disables play, so both cannot run at once.
	 */
	private void onRecordStarted() {
		stopSaveOrbAnims();
		stopPipesAnims();
		startGearAnims();
		setChecked(recordButton, true);
		playButton.setEnabled(false);
	}
	
	private void onRecordStopped() {
		startSaveOrbAnims();
		stopGearAnims();
		setChecked(recordButton, false);
		playButton.setEnabled(true);
	}
	
	private void onPlayToggled(boolean isPlaying) {
		if(isPlaying) {
			onPlayStarted();
		} else {
			onPlayStopped();
		}
	}
	
	/**
	 * Playback mirrors recording: the pipes run, the gears and save orb stop, and the record
	 * button is disabled.
	 */
	private void onPlayStarted() {
		stopSaveOrbAnims();
		stopGearAnims();
		startPipesAnims();
		setChecked(playButton, true);
		recordButton.setEnabled(false);
	}
	
	/**
	 * Also reached from WeakHandler when the service reports that playback finished.
	 */
	private void onPlayStopped() {
		startSaveOrbAnims();
		stopPipesAnims();
		setChecked(playButton, false);
		recordButton.setEnabled(true);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int id = seekBar.getId();

		// percent runs from 0 to 1 as progress goes from 0 to the bar's maximum.
		float percent = (float) progress / (float) seekBar.getMax();
		
		float speed;
		switch(id) {
		case R.id.slow_fast_seeker:

			float mn = 0.5f;	// The 'minimum' value
			float mid = 1.0f;	// The 'middle' value
			float mx = 2.0f;	// The 'maximum' value
			// Two linear pieces meet at 1.0 in the middle. Percent 0.25 gives 0.5 + 0.5 × 0.5 =
			// 0.75, percent 0.75 gives 1.0 + 1.0 × 0.5 = 1.5, and the two ends map to 0.5 and 2.0.
			if(percent < 0.5f) {
				speed = mn + ((mid - mn)*(percent / 0.5f));
			} else {
				speed = mid + ((mx - mid) * ((percent - 0.5f) / 0.5f));
			}
			
			// Stored on every change, whether the user moved the bar or not.
			state.setSpeedFactor(speed);
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@OnClick(R.id.record_stop_button)
	public void onRecordToggled(View view) {
		// The button shows what the service reports: if startRecording returns false the button
		// stays unchecked. Taps before the service connects, or after it disconnects, are ignored.
		if(vocodeService == null) {
			return;
		}
		// The checked state lives in the button's tag. An untagged button counts as unchecked, so
		// the first tap starts recording.
		boolean newState = !isChecked(recordButton);
		
		boolean isRecording;
		if(newState) {
			isRecording = vocodeService.startRecording();
		} else {
			vocodeService.stopRecording();
			isRecording = false;
		}
		
		onRecordToggled(isRecording);
	}
	
	@OnClick(R.id.play_pause_button)
	public void onPlayToggled() {
		if(vocodeService == null) {
			return;
		}
		// Same pattern as recording: the result of startPlaying decides the checked state.
		boolean newState = !isChecked(playButton);
		
		boolean isPlaying;
		if(newState) {
			isPlaying = vocodeService.startPlaying();
		} else {
			vocodeService.stopPlaying();
			isPlaying = false;
		}
		
		onPlayToggled(isPlaying);
	}
	
	@OnClick(R.id.save_send_button)
	public void onSaveToggled() {
        SaveOrSeeFragment frag = SaveOrSeeFragment.newInstance();
        // The dialog tag FRAG_PROGRESS_DIALOG is what WeakHandler looks up for progress and save
        // results.
        frag.show(getFragmentManager(), Constants.FRAG_PROGRESS_DIALOG);
	}
	
	@OnClick(R.id.reverseBtn)
	public void onReverseToggled(ImageView reverseButton) {
		if(vocodeService == null) {
			return;
		}
		// Unlike record and play, the reverse button is flipped without asking the service for a
		// result.
		boolean isReversed = !isChecked(reverseButton);		
		setChecked(reverseButton, isReversed);
		vocodeService.setReversePlayback(isReversed);
	}

	@OnClick(R.id.giveway_small)
	public void onGivewayPressed() {
		FragmentActivity activity = getActivity();
		
		// Verify that the host activity is a valid host and exit if it is not.
		if(activity == null || activity.isFinishing()) {
			return;
		}

		DialogFragment moreInfo = new MoreInfoFragment();
		moreInfo.show(activity.getSupportFragmentManager(), Constants.FRAG_MORE_INFO);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		vocodeService.setReversePlayback(isChecked);
	}
	
	/**
	 * A Boolean tag holds the checked state. A null tag reads as false, and a tag of any other
	 * type would fail the cast.
	 */
	private boolean isChecked(ImageView image) {
		return image.getTag() == null ? false : (Boolean) image.getTag();
	}
	
	private void setChecked(ImageView image, boolean isChecked) {
		// setSelected changes the view's drawable state, which selector images use to show the
		// checked look; isChecked reads back only the tag.
		image.setTag(isChecked);
		image.setSelected(isChecked);
	}
	
	/**
	 * Holds the fragment weakly so queued service messages do not keep it alive. Messages that
	 * arrive after the fragment is collected or detached from its activity are dropped.
	 */
	private static class WeakHandler extends Handler {
		final WeakReference<RecordAndVocodeFragment> weakFragment;

		public WeakHandler(RecordAndVocodeFragment frag) {
			weakFragment = new WeakReference<RecordAndVocodeFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			final RecordAndVocodeFragment frag = weakFragment.get();
			if(frag == null) {
				return;
			}

			FragmentActivity activity = frag.getActivity();
			if(activity == null) {
				return;
			}
			
			switch(msg.what) {
			// The error details come from AppState, not from the message.
			case MSG_HANDLE_ERROR:
				AppState.getInstance().showLastError(activity);
				break;
			case MSG_RECORD_FINISHED:
				// An arg1 of 1 marks a recording that stopped at the maximum length. Any other
				// value is a normal stop, which only resets the UI.
				final boolean maxLengthReached = (msg.arg1 == 1);
				frag.onRecordStopped();
				
				if(maxLengthReached) {
					Toaster.toast(activity, this, R.string.max_length_reached, Toast.LENGTH_LONG);
				}

				break;
			case MSG_PLAYBACK_FINISHED:
				frag.onPlayStopped();
				break;
			case MSG_PROGRESS_UPDATE:
				// The FRAG_PROGRESS_DIALOG fragment must implement OnProgressUpdate or this cast
				// throws; arg1 and arg2 pass through to setProgress.
				OnProgressUpdate update = (OnProgressUpdate) activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROGRESS_DIALOG);
				if(update != null) {
					update.setProgress(msg.arg1, msg.arg2);
				}
				break;
			case MSG_TOAST:
				// arg1 is used as a string resource id and arg2 as the toast duration.
				Toast.makeText(activity, msg.arg1, msg.arg2).show();
				break;
			case MSG_SAVING_FINISHED:
				// The saved File arrives in msg.obj and goes to the same dialog fragment that
				// received the progress updates.
				OnProgressUpdate finished = (OnProgressUpdate) activity.getSupportFragmentManager().findFragmentByTag(Constants.FRAG_PROGRESS_DIALOG);
				if(finished != null) {
					finished.onFinished((File) msg.obj);
				}
				break;
			default:
				break;
			}
		};
	}

}
