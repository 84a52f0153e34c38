/*
 * Builds a photo editor screen where overlay pictures are placed over a photo and the result is
 * captured as one bitmap. onCreateView inflates the layout, wires the buttons to the ImageOverlay
 * and to the hosting MainActivity, and fills the categories list from drawable names. The bottom
 * panels are then shown in stages: startEditor shows the photo panel and showEditor shows the
 * category strip. createCategories builds the category icons and must run before catClick, which
 * fills the thumbnail row. showEnd snapshots the finished layout. The categories list and
 * currentCategory are shared by these methods, and all of them need rootView, so onCreateView must
 * have run first.
 */
package com.nornelio.absphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;

public class PhotoEditorFragment extends Fragment {

    /**
     * Stays null until onCreateView runs, and every later method finds its views through it.
     */
    private View rootView = null;
    private ImageOverlay imageEditor;
    private ImageView imagePhoto;

    private ImageView btnFlip, btnDelete, btnTransparent, btnGallery, btnShare, btnSave, btnAccept, btnClose;
    private PercentRelativeLayout btnNext;

    private PercentRelativeLayout btmPhoto;
    private RelativeLayout btmIcons, btmEditor, btmShare;

    private SeekBar seekTransparent;
    private HorizontalScrollView btmCategories;

    private ImageView btmBg;
    private ArrayList<CategoryImage> categories;
    /**
     * Index into categories of the selected category, which updateViews selects again after the
     * icons are rebuilt.
     */
    private int currentCategory;


    /**
     * Starts with an empty list and the first category; the list is filled only in onCreateView.
     */
    public PhotoEditorFragment() {
        categories = new ArrayList<CategoryImage>();
        currentCategory = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_editor, container, false);

        imageEditor = rootView.findViewById(R.id.img_overlay);
        imagePhoto = rootView.findViewById(R.id.img_photo);

        btnFlip = rootView.findViewById(R.id.btn_flip);
        btnDelete = rootView.findViewById(R.id.btn_delete);
        btnTransparent = rootView.findViewById(R.id.btn_transparent);
        btnGallery = rootView.findViewById(R.id.btn_gallery);
        btnNext = rootView.findViewById(R.id.btn_next);
        btnShare = rootView.findViewById(R.id.btn_share);
        btnSave = rootView.findViewById(R.id.btn_save);
        btnAccept = rootView.findViewById(R.id.btn_accept);
        btnClose = rootView.findViewById(R.id.btn_icons_close);

        btmPhoto = rootView.findViewById(R.id.btm_photo);
        btmIcons = rootView.findViewById(R.id.btm_icons);
        btmEditor = rootView.findViewById(R.id.btm_editor);
        btmShare = rootView.findViewById(R.id.btm_share);

        btmCategories = rootView.findViewById(R.id.btm_categories);
        btmBg = rootView.findViewById(R.id.btm_bg);






        btnFlip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageEditor.flipImage();
            }
        });


        btnTransparent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkTransparent(false);
            }
        });


        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageEditor.removeImage();
                checkButtons();
                checkTransparent(true);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditor();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is started on the activity with request code 1, so the chosen image
                // comes back through the activity's result handling rather than this fragment's.
                getActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditor();
            }
        });

        // showEnd captures the edited layout, and the bitmap is stored in the activity's picture
        // field.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).picture = showEnd();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).save();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).share();
            }
        });

        seekTransparent = rootView.findViewById(R.id.seek_transparent);
        seekTransparent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Shifts the slider value before passing it on as opacity, so a progress of 30
                // becomes 80.
                int opacity = progress + 50;

                imageEditor.setTransparent(opacity);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Builds two categories named "man" and "woman", resolving drawables by name: for example,
        // "man" gives man_1 to man_6 with man_1_small to man_6_small, plus icon_man and
        // icon_man_active; getIdentifier returns 0 for any name it cannot find.
        String idName = "";
        categories.clear();
        for (int i = 1; i <= 2; i++) {
            ArrayList<Integer> images = new ArrayList<Integer>();
            ArrayList<Integer> imagesSmall = new ArrayList<Integer>();
            ArrayList<String> imagesTag = new ArrayList<String>();
            switch (i) {
                case 1:
                    idName = "man";
                    break;
                case 2:
                    idName = "woman";
                    break;
            }

            for (int ii = 1; ii <= 6; ii++) {
                imagesSmall.add(getActivity().getResources().getIdentifier(
                        idName + "_" + ii + "_small", "drawable",
                        getActivity().getPackageName()));
                images.add(getActivity().getResources().getIdentifier(
                        idName + "_" + ii, "drawable",
                        getActivity().getPackageName()));
                // Every image gets the tag "all", which is passed to addImage when that image is
                // placed.
                imagesTag.add("all");
            }

            int icon = getActivity().getResources().getIdentifier(
                    "icon_" + idName, "drawable",
                    getActivity().getPackageName());
            int iconActive = getActivity().getResources().getIdentifier(
                    "icon_" + idName + "_active", "drawable",
                    getActivity().getPackageName());

            // The loop order makes index 0 the "man" category and index 1 the "woman" category.
            categories.add(new CategoryImage(icon, iconActive, imagesSmall,
                    images, imagesTag));
        }


        return rootView;
    }

    /**
     * Rebuilds the icons first because catClick reads the catIcon views that createCategories
     * assigns.
     */
    public void updateViews() {
        createCategories();
        catClick(currentCategory);
    }

    public void createCategories() {

        LinearLayout cats = rootView.findViewById(R.id.btm_categories_icons);
        // Clears the old icons so repeated calls do not stack duplicates; each call replaces every
        // catIcon with a new view.
        cats.removeAllViews();

        for (int i = 0; i < categories.size(); i++) {
            ImageView cat = new ImageView(getActivity());

            // The icon is decoded through the activity's sFun helper, with half the display width
            // and height as the target size.
            Bitmap bm = ((MainActivity) getActivity()).sFun.decodeSampledBitmapFromResource(getResources(), categories.get(i).icon, ((MainActivity) getActivity()).displayW / 2, ((MainActivity) getActivity()).displayH / 2);
            cat.setImageBitmap(bm);

            // Converts 70 dp to pixels, so a screen density of 2.0 gives 140 px; the margins of 15
            // are raw pixels.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
            LinearLayout.LayoutParams catLp = new LinearLayout.LayoutParams(size, size);
            catLp.setMargins(15, 15, 15, 15);
            cat.setLayoutParams(catLp);
            cats.addView(cat);

            categories.get(i).catIcon = cat;

            final int finalI = i;
            cat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the thumbnail row, then walks every category: the icon that matches
                    // the tapped view becomes active and fills the row, and the others go back to
                    // their normal icon.
                    currentCategory = finalI;
                    checkTransparent(true);
                    btmIcons.setVisibility(View.VISIBLE);
                    btmEditor.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).catIcon.equals(v)) {
                            currentCategory = i;
                            catClick(i);
                        } else {
                            categories.get(i).catIcon.setImageResource(categories.get(i).icon);
                        }
                    }
                }
            });

        }
    }

    /**
     * Shows category i's icon as active and replaces the thumbnail row with that category's small
     * images.
     */
    private void catClick(final int i) {

        LinearLayout images = rootView.findViewById(R.id.btm_icons_inner);
        categories.get(i).catIcon.setImageResource(categories.get(i).iconActive);

        images.removeAllViews();

        // Each thumbnail is 70 dp with 15 px margins, matching the category icons.
        for (int j = 0; j < categories.get(i).imagesSmall.size(); j++) {
            ImageView img = new ImageView(getActivity());
            Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(),
                    categories.get(i).imagesSmall.get(j));
            img.setImageBitmap(bm);

            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getActivity().getResources().getDisplayMetrics());
            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(size, size);
            imgLp.setMargins(15, 15, 15, 15);

            //Lock
            if ((j == 2 && ((MainActivity) getActivity()).sFun.getVar("item" + (i + 1) + "_3").equals(""))
                    || (j == 4 && ((MainActivity) getActivity()).sFun.getVar("item" + (i + 1) + "_5").equals(""))) {

                // The third and fifth thumbnails (j of 2 and 4) are locked while the stored value
                // "item" + (i+1) + "_" + (j+1) is empty; for i 0 and j 2 the key is item1_3. A
                // locked thumbnail is wrapped with a lock badge at 40% of its size, 28 dp for 70
                // dp, aligned to the right.
                RelativeLayout lockRl = new RelativeLayout(getActivity());
                lockRl.setLayoutParams(imgLp);

                ImageView lockImg = new ImageView(getActivity());
                RelativeLayout.LayoutParams lockLp = new RelativeLayout.LayoutParams((int) (size * 0.4f), (int) (size * 0.4f));
                lockLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lockImg.setLayoutParams(lockLp);
                lockImg.setImageResource(categories.get(i).lockIcon);

                lockRl.addView(img);
                lockRl.addView(lockImg);
                images.addView(lockRl);
            } else {
                img.setLayoutParams(imgLp);
                images.addView(img);
            }

            // Final copies let the click listener use this loop's indexes.
            final int finalI = i;
            final int finalJ = j;
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The lock is checked again at tap time, so an item unlocked after the row was
                    // built can be added without rebuilding the row.
                    if ((finalJ == 2 && ((MainActivity) getActivity()).sFun.getVar("item" + (finalI + 1) + "_3").equals(""))
                            || (finalJ == 4 && ((MainActivity) getActivity()).sFun.getVar("item" + (finalI + 1) + "_5").equals(""))) {
                        // Shows the popup and records the 1-based category and item on the
                        // activity instance.
                        getActivity().findViewById(R.id.popup).setVisibility(View.VISIBLE);
                        MainActivity.GetInstance().currentCategory = finalI + 1;
                        MainActivity.GetInstance().currentItem = finalJ + 1;
                    } else {
                        // Decodes the full-size image that matches the tapped thumbnail and adds
                        // it to the overlay, scaled against the display size.
                        Bitmap bm = BitmapFactory.decodeResource(getActivity()
                                        .getResources(),
                                categories.get(finalI).imagesBig.get(finalJ));
                        String tag = categories.get(finalI).imagesTag.get(finalJ);
                        imageEditor.addImage(bm, MainActivity.GetInstance().displayW, MainActivity.GetInstance().displayH, tag);
                    }
                }
            });
        }
    }

    /**
     * Clears the photo and the overlay, hides every panel, then shows only the photo panel.
     */
    public void startEditor() {
        imagePhoto.setImageBitmap(null);
        imageEditor.reset();
        resetViews();
        btmPhoto.setVisibility(View.VISIBLE);
    }

    /**
     * With hide true, the slider is hidden and the button icon reset; with false it toggles: an
     * open slider closes, and a closed one opens while the icon row is hidden.
     */
    private void checkTransparent(boolean hide) {
        if (hide) {
            seekTransparent.setVisibility(View.INVISIBLE);
            btnTransparent.setImageResource(R.drawable.icon_opacity);
        } else {
            // Moves the slider to the selected overlay's current value before it is shown.
            seekTransparent.setProgress(imageEditor.getTransparent());
            if (seekTransparent.getVisibility() == View.VISIBLE) {
                checkTransparent(true);
            } else {
                btmIcons.setVisibility(View.INVISIBLE);
                seekTransparent.setVisibility(View.VISIBLE);
                btnTransparent.setImageResource(R.drawable.icon_opacity_active);
            }
        }
    }

    private void checkButtons() {
        // The editor row is shown only while at least one overlay image exists.
        if (imageEditor.overlayImages.size() > 0) {
            btmEditor.setVisibility(View.VISIBLE);
        } else {
            btmEditor.setVisibility(View.INVISIBLE);
        }
    }

    public void setImage(Bitmap b) {
        imagePhoto.setImageBitmap(b);
    }

    public void resetViews() {
        btmPhoto.setVisibility(View.INVISIBLE);
        btmIcons.setVisibility(View.INVISIBLE);
        btmEditor.setVisibility(View.INVISIBLE);
        btmShare.setVisibility(View.INVISIBLE);
        btmCategories.setVisibility(View.INVISIBLE);
        btnAccept.setVisibility(View.INVISIBLE);
        // GONE instead of INVISIBLE, so the next button takes no space until showNext makes it
        // visible.
        btnNext.setVisibility(View.GONE);
        btmBg.setVisibility(View.INVISIBLE);
        checkTransparent(true);
    }

    public void showEditor() {
        btmPhoto.setVisibility(View.INVISIBLE);
        btmIcons.setVisibility(View.INVISIBLE);
        btmEditor.setVisibility(View.INVISIBLE);
        btmShare.setVisibility(View.INVISIBLE);
        btmCategories.setVisibility(View.VISIBLE);
        btnAccept.setVisibility(View.VISIBLE);
        btmBg.setVisibility(View.VISIBLE);
        // Rebuilds the icons every time the editor opens, then shows every category as inactive.
        createCategories();
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).catIcon.setImageResource(categories.get(i).icon);
        }
        checkButtons();
    }

    public Bitmap showEnd() {
        resetViews();
        btmShare.setVisibility(View.VISIBLE);
        btnAccept.setVisibility(View.INVISIBLE);
        btmBg.setVisibility(View.VISIBLE);
        // The overlay is set inactive before the capture below.
        imageEditor.setActive(false);

        // The drawing cache is enabled only for the capture, and createBitmap copies it so the
        // result stays usable after the cache is turned off.
        rootView.findViewById(R.id.share_layout).setDrawingCacheEnabled(true);
        Bitmap bitmap_share = Bitmap.createBitmap(rootView.findViewById(R.id.share_layout).getDrawingCache());
        rootView.findViewById(R.id.share_layout).setDrawingCacheEnabled(false);
        return bitmap_share;
    }

    public void showNext() {
        btnNext.setVisibility(View.VISIBLE);
    }


    /**
     * Holds one category's icon and image resource ids, in matching order across the small, big
     * and tag lists; catIcon stays null until createCategories assigns it.
     */
    public class CategoryImage {

        public int icon;
        public int iconActive;
        public ImageView catIcon;
        public int lockIcon;
        public ArrayList<Integer> imagesSmall;
        public ArrayList<Integer> imagesBig;

        public ArrayList<String> imagesTag;

        public CategoryImage(int _icon, int _iconActive,
                             ArrayList<Integer> _imagesSmall, ArrayList<Integer> _imagesBig,
                             ArrayList<String> _imagesTag) {
            catIcon = null;
            // Every category uses the same lock badge drawable.
            lockIcon = R.drawable.lock;
            icon = _icon;
            iconActive = _iconActive;
            imagesSmall = _imagesSmall;
            imagesBig = _imagesBig;
            imagesTag = _imagesTag;
        }
    }


}
