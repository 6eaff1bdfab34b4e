/*
 * Shows the vocoded recordings in the service's save directory as a grid, newest first, and lets
 * the user save the current result, play, share, delete or undo a delete. onCreate binds
 * VocodeService, and onDestroy unbinds it; the save button works only once the binder has arrived.
 * As a progress callback, it moves the progress bar and puts each finished file at the head of the
 * list. The fragment and SaveAdapter are given the same files list, and every change to that list
 * is followed by notifyDataSetChanged. A delete renames the file with a "deleted" prefix and
 * removes it for good 4 seconds later, unless undo renames it back first.
 */
package com.zalrator.vocodelibrary.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.services.VocodeService;
import com.zalrator.vocodelibrary.utilities.OnProgressUpdate;
import com.zalrator.vocodelibrary.views.SaveAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SaveOrSeeFragment extends DialogFragment implements OnProgressUpdate, View.OnClickListener,
		MediaScannerConnection.OnScanCompletedListener {

	/**
	 * Used both by the share chooser and by the view intent in gotoResult.
	 */
	private static final String MIME_TYPE = "audio/wav"; //$NON-NLS-1$

	private static final int MSG_DELETE_FILE = 0;

	GridView listView;

	ProgressBar progressBar;

	String saveName;

	String filename;

	/**
	 * Set by mConnection when the service connects and cleared on disconnect.
	 */
	VocodeService.VocodeBinder vocodeService;

	List<File> files = new ArrayList<File>();

	MediaPlayer mediaPlayer;

	/**
	 * Carries out the delayed deletions that removeOne schedules.
	 */
	Handler deleteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_DELETE_FILE: {
					File file = (File)msg.obj;
					// If undoOne renamed the file back in the meantime, this path no longer
					// exists, so the message does nothing; that is how an undo cancels the delete.
					if (file.exists()) {
						file.delete();
						files.remove(file);
						BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
						adapter.notifyDataSetChanged();
					}
				}
					break;
			}
		}
	};

	/**
	 * Connection to the vocoding service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			vocodeService = (VocodeService.VocodeBinder)service;
		}

		public void onServiceDisconnected(ComponentName className) {
			vocodeService = null;
		}
	};

	public static SaveOrSeeFragment newInstance() {
		return new SaveOrSeeFragment();
	}

	/**
	 * The max is set before the progress, so a value above the old max is not clamped by
	 * ProgressBar.
	 */
	public void setProgress(int progress, int max) {
		progressBar.setMax(max);
		progressBar.setProgress(progress);
	}

	/**
	 * The new file is inserted at position 0, which keeps the newest-first order that init sets
	 * up.
	 */
	public void onFinished(File file) {
		addOne(file);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.AnimWideDialog);
		// The binding completes asynchronously, so vocodeService is still null when this returns.
		getActivity().bindService(new Intent(getActivity(), VocodeService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature is requested here because window features must be requested before
		// content is set, and DialogFragment attaches the content view later.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_save_or_see, container, false);

		final View saveNow = root.findViewById(R.id.save_now);
		saveNow.setOnClickListener(this);

		listView = (GridView)root.findViewById(R.id.listview);
		progressBar = (ProgressBar)root.findViewById(R.id.progress);
		
		// Waits 100 ms, then starts the top compound drawable (index 1) if its current state is an
		// animation. setCallback routes frame invalidations through the selector, and
		// setVisible(true, true) restarts the animation from its first frame.
		saveNow.postDelayed(new Runnable() {
			@Override
			public void run() {
				StateListDrawable draws = (StateListDrawable)((TextView)saveNow).getCompoundDrawables()[1];
				Drawable drawable = draws.getCurrent();
				if (drawable instanceof AnimationDrawable) {
					AnimationDrawable anim = (AnimationDrawable)drawable;
					anim.setCallback(draws);
					anim.setVisible(true, true);
					anim.start();
				}
			}
		}, 100);

		init();

		return root;
	}

	private void init() {
		// Create the list adapter
		File dir = new File(VocodeService.getSavePath(getActivity()));

		// The filter accepts every name, so files that still carry the "deleted" prefix are listed
		// as well.
		File[] files = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return true;
			}
		});

		// listFiles returns null when the directory is missing or unreadable, and this.files then
		// stays the empty list.
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File object1, File object2) {
					// Comparing object2 with object1 sorts in descending order, so a file modified
					// at 2000 comes before one modified at 1000.
					return Long.valueOf(object2.lastModified()).compareTo(object1.lastModified());
				}
			});

			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// addOne and the delete handler add and remove entries.
			this.files = new ArrayList<File>(Arrays.asList(files));
		}

		BaseAdapter adapter = new SaveAdapter(getActivity(), this.files, this);

		listView.setAdapter(adapter);
	}

	private synchronized void addOne(File file) {
		files.add(0, file);
		BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private synchronized void removeOne(File filePath) {
		// For example, /dir/a.wav is renamed to /dir/deleteda.wav.
		File newLocation = new File(filePath.getParent() + "/deleted" + filePath.getName()); //$NON-NLS-1$
		if (!filePath.exists()) {
			return;
		}
		boolean success = filePath.renameTo(newLocation);
		if (!success) {
			return;
		}

		// The entry is replaced in place, so the row keeps its position while pointing at the
		// renamed file.
		int idx = files.indexOf(filePath);
		if (idx >= 0 && idx < files.size()) {
			files.set(idx, newLocation);
		}

		deleteHandler.sendMessageDelayed(deleteHandler.obtainMessage(MSG_DELETE_FILE, newLocation), 4000);
		BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private synchronized void undoOne(File file) {
		// Only the prefix added by removeOne is taken off.
		File newLocation = new File(file.getParent() + "/" + file.getName().replaceFirst("^deleted", "")); //$NON-NLS-1$
		if (!file.exists()) {
			return;
		}

		boolean success = file.renameTo(newLocation);
		if (!success) {
			return;
		}

		int idx = files.indexOf(file);
		if (idx >= 0 && idx < files.size()) {
			files.set(idx, newLocation);
		}

		BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.save_now: {
				// vocodeService stays null until onServiceConnected runs, and again after a
				// disconnect; a tap then is ignored.
				if (vocodeService != null) {
					saveName = vocodeService.saveWave();
				}
			}
				break;
			// The row buttons carry a File tag for delete and undo, and a String path for send and
			// play.
			case R.id.delete: {
				removeOne((File)v.getTag());
			}
				break;
			case R.id.send: {
				filename = (String)v.getTag();
				// The file is scanned first so that onScanCompleted receives a media Uri, and that
				// Uri is what gets shared.
				MediaScannerConnection.scanFile(getActivity(), new String[] {
					filename
				}, null, this);
			}
				break;
			case R.id.play: {
				filename = (String)v.getTag();
				playResult(filename);
			}
				break;
			case R.id.undo: {
				undoOne((File)v.getTag());
			}
				break;

		}
	}

	private void shareResult(Uri uri) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType(MIME_TYPE);
		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
	}

	private void playResult(String file) {
		// The previous player is released before a new one is created, so at most one plays.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// MediaPlayer.create returns null when the file cannot be opened, which leads to the toast
		// below.
		mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(file));
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			});

			mediaPlayer.start();
		} else {
			Toast.makeText(getActivity(), R.string.cannot_play_file, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		getActivity().unbindService(mConnection);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@SuppressWarnings("unused")
	private void gotoResult(String file) {
		Activity activity = getActivity();
		if (activity != null) {
			Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);

			newIntent.setDataAndType(Uri.fromFile(new File(file)), MIME_TYPE);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				activity.startActivity(newIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.no_playback_found, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onScanCompleted(String path, Uri uri) {
		shareResult(uri);
	}
}
