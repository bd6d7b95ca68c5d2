/*
 * Shows one tab of an audit's key-stats images. Tabs above 1 show a grid of picture or attachment
 * URLs, and tab 1 or below shows a list of defects sorted by count, each with its pictures.
 * newInstance stores the arguments, onCreate reads them back, and onCreateView parses the JSON
 * Data string into sPictures or vDefects and attaches ImageAdapter or DefectsAdapter. Delete icons
 * appear only when Delete is "Y". A click opens a progress box and starts a background task:
 * DeletePicture removes the grid entry at iGridPosition on success, while DeleteDefect relaunches
 * KeyStatsImages. Row views carry their data in content descriptions and tags, which the click
 * listeners read back.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields hold the arguments and parsed data shared by both adapters and both delete
 * tasks, which are inner classes so they can reach that state directly.
 */
public class KeyStatsImagesFragment extends Fragment {
    /**
     * Picks both layout and behaviour: 2, 3 and 4 select the packing, lab and miscellaneous grids,
     * any other value above 1 still gets the grid with the misc item layout and the MISC delete
     * type, and 1 or less shows the defect list.
     */
    private int iTab;
    /**
     * Defects parsed from sData and sorted largest count first; filled only on the list branch.
     */
    private Vector<Defect> vDefects;
    /**
     * Raw JSON array text from the Data argument: an array of URL strings for grid tabs, or defect
     * objects with Type, Defect, Code, Area, Defects and a Details array for the list.
     */
    private String sData = "";
    /**
     * Root view kept so DeletePicture can reach tvMessage after the view has been built.
     */
    private View vRoot = null;
    /**
     * Set by each delete click and dismissed in the matching task's onPostExecute.
     */
    private ProgressBox pbLoading;
    /**
     * Grid kept as a field so DeletePicture can redraw it or hide it after a removal.
     */
    private GridView gvPictures;
    /**
     * Backing list of ImageAdapter; each entry is a URL string used for loading, viewing,
     * downloading or deleting, and successful deletes remove from it in place.
     */
    private ArrayList<String> sPictures = new ArrayList<>();
    /**
     * sDelete enables removal when it equals "Y" in any case; the audit code goes to the server
     * calls and intents, while stage and color are only passed on to the defect viewer.
     */
    private String sAuditCode = "", sAuditStage = "", sColor = "", sDelete = "";
    /**
     * Grid index of the picture whose delete icon was clicked last; DeletePicture removes this
     * index on success, so it must still match sPictures when the reply arrives.
     */
    private int iGridPosition = 0;

    /**
     * Packs the tab number, JSON data and audit fields into the argument bundle that onCreate
     * reads back, so a fragment recreated by the system gets the same values.
     */
    public static KeyStatsImagesFragment newInstance(int _Tab, String _Data, String _AuditCode, String _AuditStage, String _Color, String _Delete) {
        Bundle bundle = new Bundle();
        bundle.putInt("Tab", _Tab);
        bundle.putString("Data", _Data);
        bundle.putString("AuditCode", _AuditCode);
        bundle.putString("AuditStage", _AuditStage);
        bundle.putString("Color", _Color);
        bundle.putString("Delete", _Delete);
        KeyStatsImagesFragment fragment = new KeyStatsImagesFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the bundle written by newInstance; all six keys are read without defaults.
        iTab = getArguments().getInt("Tab");
        sData = getArguments().getString("Data");
        sAuditCode = getArguments().getString("AuditCode");
        sAuditStage = getArguments().getString("AuditStage");
        sColor = getArguments().getString("Color");
        sDelete = getArguments().getString("Delete");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(iTab > 1) {  //Grid (Packing, Lab Spec, Misc. Images)
            vRoot = inflater.inflate(R.layout.key_stats_images_grid, container, false);
            gvPictures = vRoot.findViewById(R.id.gvPictures);

            try {
                // Cleared first because sPictures is a field and onCreateView can run again for
                // the same instance when its view is recreated.
                sPictures.clear();
                // If sData does not parse as a JSON array, nothing is added and the empty message
                // below is shown; each element is stored through toString.
                JSONArray jaPictures = new JSONArray(sData);
                for (int i = 0; i < jaPictures.length(); i++) {
                    //Add to list
                    sPictures.add(jaPictures.get(i).toString());
                }
            } catch (JSONException e) { }

            // Section heading for each grid tab; tabs above 4 keep the layout's own text.
            if(iTab == 2) ((TextView)vRoot.findViewById(R.id.tvSection)).setText("Packing Images");
            else if(iTab == 3) ((TextView)vRoot.findViewById(R.id.tvSection)).setText("Lab Reports/Spec Sheets");
            else if(iTab == 4) ((TextView)vRoot.findViewById(R.id.tvSection)).setText("Miscellaneous Images");

            // An empty list hides the grid and shows a tab-specific message; DeletePicture repeats
            // this same switch when the last picture is removed.
            if(sPictures.size() == 0) {
                gvPictures.setVisibility(View.GONE);
                ((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);
                if(iTab == 2) ((TextView)vRoot.findViewById(R.id.tvMessage)).setText("No Packing Image Found");
                else if(iTab == 3) ((TextView)vRoot.findViewById(R.id.tvMessage)).setText("No Lab Report/Specs Sheet Found");
                else if(iTab == 4) ((TextView)vRoot.findViewById(R.id.tvMessage)).setText("No Misc. Image Found");
            } else {
                gvPictures.setVisibility(View.VISIBLE);
                ((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
                // The adapter reads sPictures directly, so later removals only need the grid
                // redrawn.
                gvPictures.setAdapter(new ImageAdapter());
            }

        } else {    //List (Defects)
            vRoot = inflater.inflate(R.layout.key_stats_images_list, container, false);

            // A new Vector each time the view is built, so a recreated view does not append to
            // defects from an earlier pass.
            vDefects = new Vector<>();
            ListView  lvDefects = vRoot.findViewById(R.id.lvDefects);

            try{
                //Defects
                vDefects.clear();
                // Every element must have the five string keys and a Details array. A missing key
                // throws JSONException, which stops parsing, keeps the defects added so far and
                // skips the sort, so they stay in server order.
                JSONArray jaDefects = new JSONArray(sData);
                for(int i = 0; i < jaDefects.length(); i++){
                    // Constructor order is type, name, code, area, count text and details; the
                    // JSON key Defect fills sDefectName and Defects fills sDefects.
                    Defect _Defect = new Defect(
                            jaDefects.getJSONObject(i).getString("Type"),
                            jaDefects.getJSONObject(i).getString("Defect"),
                            jaDefects.getJSONObject(i).getString("Code"),
                            jaDefects.getJSONObject(i).getString("Area"),
                            jaDefects.getJSONObject(i).getString("Defects"),
                            jaDefects.getJSONObject(i).getJSONArray("Details")
                    );
                    vDefects.add(_Defect);
                }

                //Sort Array
                Collections.sort(vDefects);

            } catch (JSONException jE) {
                //Do nothing, no defects
            }

            //Populate ListView
            if(vDefects.size() == 0) {
                // Unlike the grid branch, no message text is set here, so the layout's own text is
                // shown.
                lvDefects.setVisibility(View.GONE);
                ((TextView)vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);
            } else {
                lvDefects.setVisibility(View.VISIBLE);
                ((TextView)vRoot.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
                // The layout and text view ids only satisfy ArrayAdapter's constructor; getView
                // below builds each row itself.
                lvDefects.setAdapter(new DefectsAdapter(requireActivity(), R.layout.key_stats_images_list_item, R.id.tvDefect, vDefects));
            }
        }

        return vRoot;
    }

    /**
     * Grid adapter over sPictures. Positions double as item ids, and each cell stores the URL and
     * index that its click listeners need.
     */
    public class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sPictures.size();
        }

        @Override
        public Object getItem(int position) {
            return sPictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View vGridview = convertView;
            // Cells are recycled: a view is inflated from the tab's item layout only when none is
            // offered, and its ViewHolder is kept in the view tag so child lookups happen once per
            // cell.
            if (vGridview == null) {
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Every tab other than 2 and 3 uses the misc item layout.
                if(iTab == 2) vGridview = inflater.inflate(R.layout.key_stats_images_grid_packing_item, parent, false);
                else if(iTab == 3) vGridview = inflater.inflate(R.layout.key_stats_images_grid_labs_item, parent, false);
                else vGridview = inflater.inflate(R.layout.key_stats_images_grid_misc_item, parent, false);

                holder = new ViewHolder(vGridview);
                vGridview.setTag(holder);
            } else {
                holder = (ViewHolder) vGridview.getTag();
            }

            ImageView ivPicture = holder.getPicture();
            TextView tvTitle = holder.getTitle();
            ImageView ivDelete = holder.getDelete();

            // Resetting to the placeholder clears the image a recycled cell showed for another
            // position before Glide or the attachment icon replaces it.
            ivPicture.setImageResource(R.drawable.no_image);
            // The URL is kept on the picture view so the click listener reads it from the clicked
            // view rather than from the position.
            ivPicture.setContentDescription(sPictures.get(position));

            // The index is stored as text for the delete listener, which parses it into
            // iGridPosition; the URL goes in the tag for the server request.
            ivDelete.setContentDescription(String.valueOf(position));
            ivDelete.setTag(sPictures.get(position)); // This is NOT a Content Description

            if(iTab == 2) tvTitle.setText("Packing");
            else if(iTab == 3) tvTitle.setText("Lab Report / Spec Sheet");
            else if(iTab == 4) tvTitle.setText("Miscellaneous");

            // sDelete never changes after onCreate, so hiding the icon when it is not Y is enough;
            // otherwise the item layout's own visibility applies.
            if(!sDelete.equalsIgnoreCase("Y")) ivDelete.setVisibility(View.GONE);

            // Only URLs containing .jpg?, .jpeg? or .png? in any case count as images, so a query
            // string must follow the extension. For example, a.JPG?v=2 loads through Glide, while
            // a.jpg or a.pdf gets the attachment icon.
            if(sPictures.get(position).toLowerCase().contains(".jpg?") || sPictures.get(position).toLowerCase().contains(".jpeg?") || sPictures.get(position).toLowerCase().contains(".png?")) {
                // Glide shows a thumbnail at 0.2 of full size while loading, keys its cache on the
                // URL through ObjectKey, keeps the placeholder until the image arrives, and
                // cross-fades to it.
                GlideApp.with(requireActivity()).load(sPictures.get(position)).signature(new ObjectKey(sPictures.get(position))).thumbnail(0.2f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);
            } else {
                ivPicture.setImageResource(R.drawable.attachment);
            }

            ivPicture.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView ivp = (ImageView) v;
                        String _sPicture = ivp.getContentDescription().toString();

                        // Same extension test as on bind: images open in the Picture activity with
                        // the URL as an extra, and anything else is handed to the host activity's
                        // downloadFile, which needs the host to be a HeaderFooter.
                        if(_sPicture.toLowerCase().contains(".jpg?") || _sPicture.toLowerCase().contains(".jpeg?") || _sPicture.toLowerCase().contains(".png?")) {
                            Intent intent = new Intent(requireActivity(), Picture.class);
                            intent.putExtra("Picture", _sPicture);
                            startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(requireActivity(), "Downloading started...", Toast.LENGTH_LONG);
                            toast.show();
                            ((HeaderFooter)requireActivity()).downloadFile(_sPicture);
                        }
                    }
                }
            );

            ivDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView ivd = (ImageView) v;
                        // Reads back the index stored on bind; the next line copies it into
                        // iGridPosition for DeletePicture's success path.
                        String _sPosition = ivd.getContentDescription().toString();
                        String  _item = (String) ivd.getTag();

                        //Show Progress Bar
                        iGridPosition = Integer.valueOf(_sPosition);
                        pbLoading = ProgressBox.show(requireActivity());

                        //Delete on server
                        new DeletePicture().execute(_item);
                    }
                }
            );

            return vGridview;
        }

        /**
         * Caches a grid cell's three child views, each found on first use and reused while the
         * cell is recycled.
         */
        private class ViewHolder {
            private View vItemView;
            private ImageView ivPicture = null;
            private ImageView ivDelete = null;
            private TextView tvTitle = null;

            public ViewHolder(View vRow) {
                vItemView = vRow;
            }

            public TextView getTitle() {
                if (tvTitle == null) {
                    tvTitle = vItemView.findViewById(R.id.tvTitle);
                }

                return tvTitle;
            }

            public ImageView getPicture() {
                if (ivPicture == null) {
                    ivPicture = vItemView.findViewById(R.id.ivPicture);
                }

                return ivPicture;
            }

            public ImageView getDelete() {
                if (ivDelete == null) {
                    ivDelete = vItemView.findViewById(R.id.ivDelete);
                }

                return ivDelete;
            }
        }
    }

    /**
     * List adapter that builds a whole defect row on every call: title fields, distinct sample
     * numbers, one lead picture, and further pictures three to a strip. Each picture view carries
     * a JSON payload in its content description, which showDefect and the delete listener read.
     */
    private class DefectsAdapter extends ArrayAdapter<Defect> {
        Context context;

        public DefectsAdapter(Context context, int resource, int textViewResourceId, List<Defect> items) {
            super(context, resource, textViewResourceId, items);

            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vDefect;
            ImageView ivPicture;
            ImageView ivDelete;
            TextView tvDefects, tvSampleNos, tvType, tvDefect, tvArea, tvPicSample, tvNoImage;
            LinearLayout llPictures;
            ViewHolder holder;

            Defect _Defect = getItem(position);

            // Always a fresh row, the extra pictures are appended to it
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the item layout's root layout parameters are not
            // applied here.
            vDefect = inflater.inflate(R.layout.key_stats_images_list_item, null);

            holder = new ViewHolder(vDefect);

            ivPicture = holder.getPicture();
            ivPicture.setVisibility(View.VISIBLE);
            // Starts empty and is later replaced by the payload of the first detail that has a
            // picture, or by detail 0's payload if no detail has one.
            ivPicture.setContentDescription("");

            tvPicSample = holder.getPicSample();
            tvNoImage = holder.getNoImage();
            tvPicSample.setVisibility(View.VISIBLE);
            tvNoImage.setVisibility(View.GONE);
            // Cleared too, since only detail 0 writes a payload to this label.
            tvNoImage.setContentDescription("");

            String sSampleNos = "";
            // sSampleNos collects distinct sample numbers; iPicture becomes the index of the first
            // detail with a non-empty Picture, or stays -1 if there is none.
            int iPicture = -1;

            // Each detail needs Picture, SampleNo and DefectId; a missing key jumps to the catch
            // and ends the loop, keeping what earlier details produced.
            for(int i = 0; i < _Defect.jaDetails.length(); i++) {
                try {
                    //Image
                    JSONObject joDefectCode = new JSONObject();
                    joDefectCode.put("Picture", _Defect.jaDetails.getJSONObject(i).getString("Picture"));
                    joDefectCode.put("Type", _Defect.sDefectType);
                    joDefectCode.put("Code", _Defect.sDefectCode);
                    joDefectCode.put("Defect", _Defect.sDefectName);
                    joDefectCode.put("Area", _Defect.sDefectArea);
                    joDefectCode.put("SampleNo", _Defect.jaDetails.getJSONObject(i).getString("SampleNo"));
                    joDefectCode.put("DefectId", _Defect.jaDetails.getJSONObject(i).getString("DefectId"));

                    //Sample
                    if(!(","+sSampleNos.replace(" ", "")+",").contains(","+_Defect.jaDetails.getJSONObject(i).getString("SampleNo")+",")) {
                        // A separator is added for each detail after the first that is not a
                        // duplicate; for example, samples 3, 3, 5 give "3, 5".
                        if(i > 0) sSampleNos += ", ";
                        sSampleNos += _Defect.jaDetails.getJSONObject(i).getString("SampleNo");
                    }

                    //Holding Picture
                    if(iPicture == -1 && !_Defect.jaDetails.getJSONObject(i).getString("Picture").equalsIgnoreCase("")) {
                        GlideApp.with(KeyStatsImagesFragment.this.requireActivity()).load(_Defect.jaDetails.getJSONObject(i).getString("Picture")).thumbnail(0.2f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);
                        ivPicture.setContentDescription(joDefectCode.toString());
                        tvPicSample.setText(_Defect.jaDetails.getJSONObject(i).getString("SampleNo"));
                        iPicture = i;
                    }

                    // Detail 0's payload is parked on the no-image label, so a row without
                    // pictures still has a payload for its picture view and delete icon.
                    if(i == 0) {
                        tvNoImage.setContentDescription(joDefectCode.toString());
                    }

                } catch (Exception e) {
                    break;
                }
            }

            // With no picture, the lead view takes detail 0's payload but becomes invisible,
            // keeping its space, while the no-image label appears.
            if(iPicture == -1) {
                ivPicture.setContentDescription(tvNoImage.getContentDescription().toString());
                ivPicture.setVisibility(View.INVISIBLE);
                tvPicSample.setVisibility(View.GONE);
                tvNoImage.setVisibility(View.VISIBLE);
            } else {
                llPictures = holder.getPictures();

                try {
                    // Collects the remaining details with a non-empty picture, keeping only
                    // picture, sample and id; the defect-level fields are added when each slot's
                    // payload is built.
                    JSONArray jaPictures = new JSONArray();

                    for(int i = iPicture + 1; i < _Defect.jaDetails.length(); i++) {
                        if(!_Defect.jaDetails.getJSONObject(i).getString("Picture").equalsIgnoreCase("")) {
                            JSONObject joPicture = new JSONObject();
                            joPicture.put("Picture", _Defect.jaDetails.getJSONObject(i).getString("Picture"));
                            joPicture.put("SampleNo", _Defect.jaDetails.getJSONObject(i).getString("SampleNo"));
                            joPicture.put("DefectId", _Defect.jaDetails.getJSONObject(i).getString("DefectId"));
                            jaPictures.put(joPicture);
                        }
                    }

                    // Each inflated strip holds slots A, B and C, and i moves by three per strip.
                    // For example, five extra pictures fill strip one with 0, 1 and 2, and strip
                    // two with 3 and 4, with C hidden.
                    for(int i = 0; i < jaPictures.length(); i++) {
                        LayoutInflater rowInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = rowInflater.inflate(R.layout.key_stats_images_list_pictures, null);
                        llPictures.addView(view);

                        //Picture A
                        GlideApp.with(KeyStatsImagesFragment.this.requireActivity()).load(jaPictures.getJSONObject(i).getString("Picture")).thumbnail(0.2f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) view.findViewById(R.id.ivPictureA));
                        ((TextView)view.findViewById(R.id.tvSampleNoA)).setText(jaPictures.getJSONObject(i).getString("SampleNo"));
                        JSONObject joPictureA = new JSONObject();
                        joPictureA.put("Picture", jaPictures.getJSONObject(i).getString("Picture"));
                        joPictureA.put("Type", _Defect.sDefectType);
                        joPictureA.put("Code", _Defect.sDefectCode);
                        joPictureA.put("Defect", _Defect.sDefectName);
                        joPictureA.put("Area", _Defect.sDefectArea);
                        joPictureA.put("SampleNo", jaPictures.getJSONObject(i).getString("SampleNo"));
                        joPictureA.put("DefectId", jaPictures.getJSONObject(i).getString("DefectId"));
                        ((ImageView) view.findViewById(R.id.ivPictureA)).setContentDescription(joPictureA.toString());
                        ((ImageView) view.findViewById(R.id.ivPictureA)).setOnClickListener(showDefect);

                        // Advancing i inside the body means the loop's own increment lands on the
                        // next strip's first picture.
                        i++;
                        // When no picture remains for a slot, its frame is made invisible, which
                        // keeps its space in the strip.
                        if(i < jaPictures.length()) {
                            //Picture B
                            GlideApp.with(KeyStatsImagesFragment.this.requireActivity()).load(jaPictures.getJSONObject(i).getString("Picture")).thumbnail(0.2f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) view.findViewById(R.id.ivPictureB));
                            ((TextView)view.findViewById(R.id.tvSampleNoB)).setText(jaPictures.getJSONObject(i).getString("SampleNo"));
                            JSONObject joPictureB = new JSONObject();
                            joPictureB.put("Picture", jaPictures.getJSONObject(i).getString("Picture"));
                            joPictureB.put("Type", _Defect.sDefectType);
                            joPictureB.put("Code", _Defect.sDefectCode);
                            joPictureB.put("Defect", _Defect.sDefectName);
                            joPictureB.put("Area", _Defect.sDefectArea);
                            joPictureB.put("SampleNo", jaPictures.getJSONObject(i).getString("SampleNo"));
                            joPictureB.put("DefectId", jaPictures.getJSONObject(i).getString("DefectId"));
                            ((ImageView) view.findViewById(R.id.ivPictureB)).setContentDescription(joPictureB.toString());
                            ((ImageView) view.findViewById(R.id.ivPictureB)).setOnClickListener(showDefect);
                        } else {
                            //Hide FrameLayout B
                            ((FrameLayout) view.findViewById(R.id.flPictureB)).setVisibility(View.INVISIBLE);
                        }

                        i++;
                        if(i < jaPictures.length()) {
                            //Picture C
                            GlideApp.with(KeyStatsImagesFragment.this.requireActivity()).load(jaPictures.getJSONObject(i).getString("Picture")).thumbnail(0.2f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView) view.findViewById(R.id.ivPictureC));
                            ((TextView)view.findViewById(R.id.tvSampleNoC)).setText(jaPictures.getJSONObject(i).getString("SampleNo"));
                            JSONObject joPictureC = new JSONObject();
                            joPictureC.put("Picture", jaPictures.getJSONObject(i).getString("Picture"));
                            joPictureC.put("Type", _Defect.sDefectType);
                            joPictureC.put("Code", _Defect.sDefectCode);
                            joPictureC.put("Defect", _Defect.sDefectName);
                            joPictureC.put("Area", _Defect.sDefectArea);
                            joPictureC.put("SampleNo", jaPictures.getJSONObject(i).getString("SampleNo"));
                            joPictureC.put("DefectId", jaPictures.getJSONObject(i).getString("DefectId"));
                            ((ImageView) view.findViewById(R.id.ivPictureC)).setContentDescription(joPictureC.toString());
                            ((ImageView) view.findViewById(R.id.ivPictureC)).setOnClickListener(showDefect);
                        } else {
                            //Hide FrameLayout C
                            ((FrameLayout) view.findViewById(R.id.flPictureC)).setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) { }
            }

            // Defects
            tvDefects = holder.getDefects();
            // Count text as sent by the server, the same value compareTo parses for sorting.
            tvDefects.setText(_Defect.sDefects);

            // Sample Nos
            tvSampleNos = holder.getSampleNos();
            tvSampleNos.setText(sSampleNos);

            //Delete
            ivDelete = holder.getDelete();
            // The delete icon copies the lead picture's payload, so a delete targets the DefectId
            // of the first detail with a picture, or of detail 0 when none has one.
            ivDelete.setContentDescription(ivPicture.getContentDescription().toString());

            // Type
            tvType = holder.getType();
            tvType.setText(_Defect.sDefectType);

            // Defect
            tvDefect = holder.getDefect();
            tvDefect.setText(_Defect.sDefectName);

            // Area
            tvArea = holder.getArea();
            tvArea.setText(_Defect.sDefectArea);

            // Set in both directions, with Y matched in any case.
            if(!sDelete.equalsIgnoreCase("Y")) ivDelete.setVisibility(View.GONE);
            else ivDelete.setVisibility(View.VISIBLE);

            //Click listeners
            ivPicture.setOnClickListener(showDefect);

            // Sends the whole payload string; DeleteDefect pulls DefectId out of it in the
            // background.
            ivDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView ivd = (ImageView) v;
                        String _joDefectCode = ivd.getContentDescription().toString();

                        //Show Progress Bar
                        pbLoading = ProgressBox.show(DefectsAdapter.this.getContext());

                        //Delete on server
                        new DeleteDefect().execute(_joDefectCode);
                    }
                }
            );

            return vDefect;
        }

        /**
         * Shared by the lead image and every strip slot: parses the clicked view's payload and
         * opens KeyStatsImagesDefect with it plus the audit fields and delete flag. A description
         * that is not valid JSON or lacks a key throws inside the try, and nothing opens.
         */
        View.OnClickListener showDefect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ivd = (ImageView) v;
                String _joDefectCode = ivd.getContentDescription().toString();

                try {
                    JSONObject joDefectCode = new JSONObject(_joDefectCode);

                    //Show KeyStatsImagesDefect Activity
                    Intent intent = new Intent(requireActivity(), KeyStatsImagesDefect.class);
                    intent.putExtra("AuditCode", sAuditCode);
                    intent.putExtra("AuditStage", sAuditStage);
                    intent.putExtra("Color", sColor);
                    intent.putExtra("Picture", joDefectCode.getString("Picture"));
                    intent.putExtra("Type", joDefectCode.getString("Type"));
                    intent.putExtra("Defect", joDefectCode.getString("Defect"));
                    intent.putExtra("Area", joDefectCode.getString("Area"));
                    intent.putExtra("SampleNo", joDefectCode.getString("SampleNo"));
                    intent.putExtra("DefectId", joDefectCode.getString("DefectId"));
                    intent.putExtra("Delete", sDelete);
                    startActivity(intent);
                } catch (Exception e) { }
            }
        };

        /**
         * Finds each row child view on first use and caches it; since rows are never reused here,
         * each holder lasts for one getView call.
         */
        private class ViewHolder {
            private View vDefect;
            private ImageView ivPicture = null;
            private TextView tvPicSample = null;
            private TextView tvNoImage = null;
            private TextView tvDefects = null;
            private TextView tvSampleNos = null;
            private TextView tvType = null;
            private TextView tvDefect = null;
            private TextView tvArea = null;
            private ImageView ivDelete = null;
            private LinearLayout llPictures = null;

            public ViewHolder(View vRow) {
                vDefect = vRow;
            }

            public ImageView getPicture() {
                if (ivPicture == null) {
                    ivPicture = vDefect.findViewById(R.id.ivPicture);
                }

                return ivPicture;
            }

            public TextView getPicSample() {
                if (tvPicSample == null) {
                    tvPicSample = vDefect.findViewById(R.id.tvPicSample);
                }

                return tvPicSample;
            }

            public TextView getNoImage() {
                if (tvNoImage == null) {
                    tvNoImage = vDefect.findViewById(R.id.tvNoImage);
                }

                return tvNoImage;
            }

            public TextView getSampleNos() {
                if (tvSampleNos == null) {
                    tvSampleNos = vDefect.findViewById(R.id.tvSampleNos);
                }

                return tvSampleNos;
            }

            public TextView getDefects() {
                if (tvDefects == null) {
                    tvDefects = vDefect.findViewById(R.id.tvDefects);
                }

                return tvDefects;
            }

            public TextView getType() {
                if (tvType == null) {
                    tvType = vDefect.findViewById(R.id.tvType);
                }

                return tvType;
            }

            public TextView getDefect() {
                if (tvDefect == null) {
                    tvDefect = vDefect.findViewById(R.id.tvDefect);
                }

                return tvDefect;
            }

            public TextView getArea() {
                if (tvArea == null) {
                    tvArea = vDefect.findViewById(R.id.tvArea);
                }

                return tvArea;
            }

            public ImageView getDelete() {
                if (ivDelete == null) {
                    ivDelete = vDefect.findViewById(R.id.ivDelete);
                }

                return ivDelete;
            }

            public LinearLayout getPictures() {
                if (llPictures == null) {
                    llPictures = vDefect.findViewById(R.id.llPictures);
                }

                return llPictures;
            }
        }
    }

    /**
     * One defect group from the server: display fields, count text in sDefects, and the raw
     * Details array of per-sample pictures.
     */
    @SuppressWarnings("rawtypes")
    private class Defect implements Serializable, Comparable {
        protected String sDefectType, sDefectName, sDefectCode, sDefectArea, sDefects;
        protected JSONArray jaDetails;

        protected Defect(String _sDefectType, String _sDefectName, String _sDefectCode, String _sDefectArea, String _sDefects, JSONArray _jaDetails) {
            this.sDefectType = _sDefectType;
            this.sDefectName = _sDefectName;
            this.sDefectCode = _sDefectCode;
            this.sDefectArea = _sDefectArea;
            this.sDefects = _sDefects;
            this.jaDetails = _jaDetails;
        }

        public String toString() {
            return sDefectName;
        }

        /**
         * Orders by sDefects parsed as an int, larger first, so counts 3 and 7 sort as 7 then 3.
         * The other object is cast to Defect, and non-numeric count text throws
         * NumberFormatException out of the sort.
         */
        @Override
        public int compareTo(Object objComparable) {
            int compValue;
            int thisValue = Integer.valueOf(sDefects);
            int comparableValue = Integer.valueOf(((Defect) objComparable).sDefects);

            if (thisValue > comparableValue) compValue = -1;
            else if (thisValue < comparableValue) compValue = 1;
            else compValue = 0;

            return compValue;
        }
    }

    /**
     * Posts the picture URL, audit code and tab type to the delete-audit-picture endpoint off the
     * main thread. Back on the main thread it shows the server's Message and, when Status is OK,
     * drops iGridPosition from sPictures and redraws the grid.
     */
    private class DeletePicture extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            ContentValues cv = new ContentValues();
            cv.put("Picture", params[0]);
            cv.put("AuditCode", sAuditCode);
            // Tab 2 maps to PACK, 3 to LAB, and any other tab to MISC.
            cv.put("Type", iTab == 2 ? "PACK" : iTab == 3 ? "LAB" : "MISC");

            return API.POST("quonda/delete-audit-picture.php", cv);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply must be JSON with Message and Status; anything else reaches the catch,
                // which shows a generic retry toast instead.
                JSONObject local = new JSONObject(result);
                Toast toast = Toast.makeText(requireActivity(), local.getString("Message"), Toast.LENGTH_LONG);
                toast.show();

                if (local.getString("Status").equalsIgnoreCase("OK")) {
                    // Removes by index, not by URL, relying on iGridPosition still pointing at the
                    // clicked entry.
                    sPictures.remove(iGridPosition);

                    // invalidateViews rebinds the visible cells so their stored indexes and URLs
                    // shift to match the shortened list.
                    gvPictures.invalidateViews();

                    // Same empty-state switch as onCreateView, so the tab looks like one that was
                    // loaded with no pictures.
                    if(sPictures.size() == 0) {
                        gvPictures.setVisibility(View.GONE);
                        ((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);
                        if(iTab == 2) ((TextView)vRoot.findViewById(R.id.tvMessage)).setText("No Packing Image Found");
                        else if(iTab == 3) ((TextView)vRoot.findViewById(R.id.tvMessage)).setText("No Lab Report/Specs Sheet Found");
                        else if(iTab == 4) ((TextView)vRoot.findViewById(R.id.tvMessage)).setText("No Misc. Image Found");
                    }
                }
            } catch (JSONException jE) {
                Toast toast = Toast.makeText(requireActivity(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG);
                toast.show();
            }

            // The progress box is closed whatever the reply was, and any exception from closing it
            // is ignored.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) { }
        }
    }

    /**
     * Sends the defect id from a row payload to the delete-audit-defect endpoint. On OK it starts
     * KeyStatsImages with the audit code and delete flag, clearing activities above it without
     * animation, and finishes the current activity.
     */
    private class DeleteDefect extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays "0" when the payload cannot be parsed or lacks DefectId, and that value is
            // still posted.
            String sDefectId = "0";
            try {
                JSONObject joDefectCode = new JSONObject(params[0]);
                sDefectId = joDefectCode.getString("DefectId");
            } catch(Exception e) { }

            ContentValues cv = new ContentValues();
            cv.put("Defect", sDefectId);
            cv.put("AuditCode", sAuditCode);

            return API.POST("quonda/delete-audit-defect.php", cv);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply is handled as in DeletePicture: the Message is always shown, and
                // anything that is not JSON with Message and Status gets the generic retry toast.
                JSONObject local = new JSONObject(result);
                Toast toast = Toast.makeText(requireActivity(), local.getString("Message"), Toast.LENGTH_LONG);
                toast.show();

                if (local.getString("Status").equalsIgnoreCase("OK")) {
                    Intent intent = new Intent(requireActivity(), KeyStatsImages.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("AuditCode", sAuditCode);
                    intent.putExtra("Delete", sDelete);
                    startActivity(intent);
                    requireActivity().finish();
                }
            } catch (JSONException jE) {
                Toast toast = Toast.makeText(requireActivity(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG);
                toast.show();
            }

            // The progress box opened by the delete click is closed here on success and failure
            // alike.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) { }
        }
    }

}
