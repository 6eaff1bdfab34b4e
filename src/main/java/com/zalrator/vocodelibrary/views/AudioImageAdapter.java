/*
 * Gallery adapter over the sound entries listed in the wav_files XML resource, each shown as one
 * image loaded with Picasso. The constructor sets the item width from two dimension resources and
 * parses the XML. Parsing builds the list of WavDescriptor entries and fills the static
 * niceNameToImageId map, which SaveAdapter also reads to choose row icons. getView reuses recycled
 * item views and binds each position's drawable with a shared placeholder. XML read errors are
 * reported through AppState, but an entry whose image cannot be resolved throws out of the
 * constructor.
 */
package com.zalrator.vocodelibrary.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrator.vocodelibrary.R;
import com.zalrator.vocodelibrary.audio.WavDescriptor;
import com.zalrator.vocodelibrary.persist.AppState;
import com.zalrator.vocodelibrary.utilities.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AudioImageAdapter extends BaseAdapter {
    private static final String XML_WAV_TAG = "wav";
    private static final String XML_NAME_ATTRIBUTE = "nicename";
    private static final String XML_IMAGE_ATTRIBUTE = "imageid";
    private static final String XML_WAV_ATTRIBUTE = "wavname";

    /**
     * Static, so every instance shares it. Keys are lower-cased wav names and display names;
     * values are drawable ids. Entries are only ever added, so a later entry with the same key
     * replaces an earlier one.
     */
    public static final Map<String, Integer> niceNameToImageId = new HashMap<>();

    /**
     * Placeholder drawable, decoded on the first getView call and kept after that.
     */
    Drawable theNone;

    AppState state = AppState.getInstance();

    private ArrayList<WavDescriptor> wavs = new ArrayList<>();
    /**
     * Width in pixels given to each newly inflated item view.
     */
    float itemWidth = 0.0f;

    LayoutInflater inflater;

    public AudioImageAdapter(FragmentActivity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        float galleryHeight = activity.getResources().getDimension(R.dimen.gallery_height);
        float galleryPad = activity.getResources().getDimension(R.dimen.gallery_pad_top);
        // The gallery height minus the top padding counted twice, scaled by a fixed factor.
        itemWidth = (galleryHeight - 2*galleryPad) * 0.64666665f;

        loadFromXml(activity);
    }

    @Override
    public int getCount() {
        return wavs.size();
    }

    @Override
    public WavDescriptor getItem(int position) {
        return wavs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; these stay stable because the list is only filled during
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = convertView;
        // The width and the zeroed side padding are set only on inflation; a recycled view already
        // carries them.
        if (root == null) {
            root = inflater.inflate(R.layout.item_gallery, parent, false);
            root.getLayoutParams().width = (int)itemWidth;
            root.setPadding(0, root.getPaddingTop(), 0, root.getPaddingBottom());
        }
        if (theNone == null) {
            Resources res = root.getResources();
            theNone = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.icon_empty));
        }
        ImageView imageView = (ImageView) root.findViewById(R.id.imageView);

        WavDescriptor desc = wavs.get(position);
        // Uses a placeholder image if an image is loading too slowly
        Picasso.with(root.getContext()).load(desc.imageId).placeholder(theNone).into(imageView);

        return root;
    }

    private void loadFromXml(FragmentActivity activity) {
        XmlResourceParser  parser = activity.getResources().getXml(R.xml.wav_files);
        try {
            int eventType = parser.getEventType();
            // level counts the wav elements seen so far and is never decremented. So attribute
            // names are logged only for the first element, and the error below reports the
            // element's ordinal.
            int level = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Tag and attribute names are lower-cased and trimmed before comparing, so
                        // WAV or Wav also match; other tags are skipped.
                        if (parser.getName().toLowerCase(Locale.US).trim().equals(XML_WAV_TAG)) {
                            level++;
                            WavDescriptor desc = new WavDescriptor();
                            for (int i=0;  i < parser.getAttributeCount(); ++i) {
                                String attribute = parser.getAttributeName(i).toLowerCase(Locale.US).trim();
                                if (level == 1) {
                                    Utils.log("attribute(" + i + "): " + attribute);
                                }
                                if (attribute.equals(XML_IMAGE_ATTRIBUTE)) {
                                    Resources r = activity.getResources();
                                    String value = parser.getAttributeValue(i);
                                    String packageName = activity.getPackageName();
                                    // The attribute holds a drawable name. getIdentifier turns it
                                    // into a resource id, or 0 when this package has no such
                                    // drawable.
                                    desc.imageId = r.getIdentifier(value, "drawable", packageName);
                                    if (desc.imageId != 0) {
                                        // fetch loads the image into Picasso's cache ahead of
                                        // time, so the gallery can show it sooner.
                                        Picasso.with(activity).load(desc.imageId).fetch();
                                    } else {
                                        // Records the unresolved name as Crashlytics keys before
                                        // the exception below is thrown.
                                        Utils.setString("package_name", packageName);
                                        Utils.setString("imageId", value);
                                    }
                                }
                                if (attribute.equals(XML_WAV_ATTRIBUTE)) {
                                    desc.fileId = parser.getAttributeValue(i);
                                }
                                if (attribute.equals(XML_NAME_ATTRIBUTE)) {
                                    desc.friendlyName = parser.getAttributeValue(i);
                                }
                                // The map is written again on every attribute pass, so the last
                                // pass stores the final imageId whatever the attribute order. An
                                // earlier pass may have stored 0 before imageid was read.
                                if (desc.fileId != null) {
                                    niceNameToImageId.put(desc.fileId.toLowerCase(Locale.US), desc.imageId);
                                }
                                if (desc.friendlyName != null) {
                                    niceNameToImageId.put(desc.friendlyName.toLowerCase(Locale.US), desc.imageId);
                                }
                            }
                            if (desc.imageId == 0) {
                                // RuntimeException is not caught by the handlers below, so it
                                // leaves the constructor; finally still closes the parser.
                                throw new RuntimeException("No identifier found (" + level + "): " + desc.friendlyName);
                            }
                            if (desc.friendlyName == null) {
                                // An entry without nicename displays its wav name instead.
                                desc.friendlyName = desc.fileId;
                            }
                            wavs.add(desc);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        parser.getName();
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error ends the loop; entries read before it stay in the list.
            state.setErrorAndShow(activity, e, "Topsy xml file.  Wake up xml, you had too much to drink.");
        } catch (IOException e) {
            state.setErrorAndShow(activity, e, "Tipsy xml file.  You are one dizzy xml file.");
        } finally {
            parser.close();
        }
    }

}
