/*
 * Binds the fragment's layout views to its fields and wires their click listeners. Each view is
 * looked up by id in source through the finder and cast to the field's declared type. inject must
 * run on an inflated view that holds every listed id before the fragment touches these fields, and
 * reset clears the fields again when the views are discarded. Two views, reverseBtn and
 * giveway_small, get only a click listener and are never stored.
 */
package com.zalrator.vocodelibrary.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.views.TimelineGallery;

public class RecordAndVocodeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RecordAndVocodeFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing, so a layout
    // without one of these views stops injection here rather than leaving a null field.
    view = finder.findRequiredView(source, R.id.record_stop_button, "field 'recordButton' and method 'onRecordToggled'");
    target.recordButton = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          // Only this handler passes the clicked view on; the play and save handlers take no
          // arguments.
          target.onRecordToggled(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.play_pause_button, "field 'playButton' and method 'onPlayToggled'");
    target.playButton = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onPlayToggled();
        }
      });
    view = finder.findRequiredView(source, R.id.slow_fast_seeker, "field 'slowFastSeekBar'");
    target.slowFastSeekBar = (android.widget.SeekBar) view;
    view = finder.findRequiredView(source, R.id.effectGallery, "field 'gallery'");
    target.gallery = (TimelineGallery) view;
    view = finder.findRequiredView(source, R.id.gears, "field 'gears'");
    target.gears = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.gears_bottom, "field 'gearsBottom'");
    target.gearsBottom = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.pipes, "field 'pipes'");
    target.pipes = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.save_send_button, "field 'saveButton' and method 'onSaveToggled'");
    target.saveButton = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSaveToggled();
        }
      });
    view = finder.findRequiredView(source, R.id.background, "field 'background'");
    target.background = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.reverseBtn, "method 'onReverseToggled'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          // The clicked view is cast back to ImageView because the fragment keeps the reverse
          // button's checked state in that view's tag.
          target.onReverseToggled((android.widget.ImageView) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.giveway_small, "method 'onGivewayPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onGivewayPressed();
        }
      });
  }

  /**
   * Nulls only the nine stored fields; the click listeners stay on the views and still reference
   * target.
   */
  public static void reset(RecordAndVocodeFragment target) {
    target.recordButton = null;
    target.playButton = null;
    target.slowFastSeekBar = null;
    target.gallery = null;
    target.gears = null;
    target.gearsBottom = null;
    target.pipes = null;
    target.saveButton = null;
    target.background = null;
  }
}
