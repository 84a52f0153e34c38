/*
 * Drives MainActivity under Robolectric with native graphics, tapping real views and idling the
 * main looper so posted work runs before each check. Helpers build the usual path: start, answer
 * the gallery pick with a registered stream, press Next, open a category and tap an item. After
 * that, tests inspect the ImageOverlay list and each entry's place directly. Pictures are compared
 * by one pixel sampled at half width and a quarter of the height, so each expected colour is
 * whatever the resource shows at that point. The ad tests rely on UnityAds having no ready ad
 * until makeReadyForTest is called, and on the unlock key in SFun surviving a fresh start.
 */
package com.nornelio.absphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Each job from MainActivity's start, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * The sampled colours of the first man item and of the picture used as the photo.
     */
    static final int MAN_1 = Color.parseColor("#0D47A1"), PHOTO = Color.parseColor("#FFA000");

    MainActivity activity;

    void start() {
        // setup runs the activity through its lifecycle to visible, so views are laid out and the
        // overlay has a real size.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        tap(view(id));
    }

    void tap(View v) {
        v.performClick();
        // Runs anything the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps btn_gallery and answers the picker with a photo: the orange lock picture. */
    Intent pickPhoto() {
        click(R.id.btn_gallery);
        // Takes the pick intent the gallery button started. receiveResult below routes it back to
        // onActivityResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Makes the activity's openInputStream on this URI return the lock drawable's raw bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, activity.getResources().openRawResource(R.drawable.lock));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }

    void openCategory(int i) {
        tap(((LinearLayout) view(R.id.btm_categories_icons)).getChildAt(i));
    }

    /** Start, pick a photo, Next and open category i. */
    void openFromStart(int i) {
        start();
        pickPhoto();
        click(R.id.btn_next);
        openCategory(i);
    }

    /** The thumbnail of item j, inside its lock wrapper when it has one. */
    View item(int j) {
        View v = ((LinearLayout) view(R.id.btm_icons_inner)).getChildAt(j);
        // A locked item is a RelativeLayout with the thumbnail as its first child, which locked
        // relies on.
        return locked(j) ? ((RelativeLayout) v).getChildAt(0) : v;
    }

    boolean locked(int j) {
        return ((LinearLayout) view(R.id.btm_icons_inner)).getChildAt(j) instanceof RelativeLayout;
    }

    ImageOverlay overlay() {
        return view(R.id.img_overlay);
    }

    ImageOverlay.OverlayImage overlayImage(int i) {
        return overlay().overlayImages.get(i);
    }

    /** Adds the first man item from the start. */
    void addOverlay() {
        openFromStart(0);
        tap(item(0));
    }

    static int colour(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 4);
    }

    static int colour(View v) {
        return colour(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
    }

    void drag(float x, float y, float dx, float dy) {
        // A down followed by one move. The overlay records the down position, so the move shifts
        // the dragged picture by exactly (dx, dy).
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    @Test
    public void startShowsOnlyThePhotoBar() {
        start();
        assertTrue(shown(R.id.btm_photo));
        assertEquals(View.GONE, view(R.id.btn_next).getVisibility());
        for (int id : new int[]{R.id.btm_icons, R.id.btm_editor, R.id.btm_share, R.id.btm_categories,
                R.id.btn_accept, R.id.btm_bg, R.id.seek_transparent, R.id.popup}) {
            assertFalse(shown(id));
        }
    }

    @Test
    public void pickingAPhotoShowsItAndNextButACancelChangesNothing() {
        start();
        click(R.id.btn_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(shown(R.id.btn_next));

        pick = pickPhoto();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals(PHOTO, colour(view(R.id.img_photo)));
        assertTrue(shown(R.id.btn_next));
    }

    @Test
    public void nextShowsTheCategories() {
        start();
        pickPhoto();
        click(R.id.btn_next);
        assertEquals(2, ((LinearLayout) view(R.id.btm_categories_icons)).getChildCount());
        assertTrue(shown(R.id.btm_categories) && shown(R.id.btn_accept) && shown(R.id.btm_bg));
        assertFalse(shown(R.id.btm_photo));
        View again = activity.editor.onCreateView(activity.getLayoutInflater(), null, null);
        tap(again.findViewById(R.id.btn_next));
        assertEquals(2, ((LinearLayout) again.findViewById(R.id.btm_categories_icons)).getChildCount());
    }

    @Test
    public void openingACategoryListsItsItemsWithTheLocks() {
        openFromStart(0);
        View manIcon = ((LinearLayout) view(R.id.btm_categories_icons)).getChildAt(0);
        assertEquals(Color.parseColor("#FFD600"), colour(manIcon));
        assertTrue(shown(R.id.btm_icons));
        for (int j = 0; j < 6; j++) {
            assertEquals(j == 2 || j == 4, locked(j));
        }
        openCategory(1);
        assertEquals(Color.parseColor("#1565C0"), colour(manIcon));
        assertEquals(Color.parseColor("#F48FB1"), colour(item(5)));
    }

    @Test
    public void tappingAnItemAddsItsFullPictureCentred() {
        addOverlay();
        ImageOverlay.OverlayImage added = overlayImage(0);
        assertEquals(MAN_1, colour(added.bitmap));
        assertEquals(overlay().getWidth() / 2f, added.place.centerX(), 0.5f);
        assertEquals(overlay().getHeight() / 2f, added.place.centerY(), 0.5f);
        // For a square picture this is what addImage's scale gives. On 480x800, for example,
        // min(240, 400) is 240, which is 480/2.
        assertEquals(Math.min(activity.displayW, activity.displayH) / 2f, added.place.width(), 0.5f);
    }

    @Test
    public void dragMovesTheTopmostOverlayUnderTheFingerWhileActive() {
        addOverlay();
        tap(item(1));
        RectF bottom = new RectF(overlayImage(0).place);
        RectF top = new RectF(overlayImage(1).place);
        // Both items are centred, so the centre hits both, and only the later, top one moves.
        drag(top.centerX(), top.centerY(), 30, -20);
        top.offset(30, -20);
        // (1,1) lies outside every place, so dragged stays null and nothing moves.
        drag(1, 1, 30, 30);
        overlay().setActive(false);
        // Ignored while inactive, so both places end where the earlier steps left them.
        drag(top.centerX(), top.centerY(), 30, 30);
        assertEquals(top, overlayImage(1).place);
        assertEquals(bottom, overlayImage(0).place);
    }

    @Test
    public void flipMirrorsTheSelectedOverlayAndFlipsBack() {
        addOverlay();
        click(R.id.btn_icons_close);
        click(R.id.btn_flip);
        assertTrue(overlayImage(0).flipped);
        click(R.id.btn_flip);
        assertFalse(overlayImage(0).flipped);
    }

    @Test
    public void deleteRemovesTheSelectedAndHidesTheBarWhenNoneIsLeft() {
        addOverlay();
        tap(item(1));
        click(R.id.btn_icons_close);
        // Deletes the second item, which was selected because it was added last. The first one
        // remains and is selected next.
        click(R.id.btn_delete);
        assertEquals(MAN_1, colour(overlayImage(0).bitmap));
        assertTrue(shown(R.id.btm_editor));
        click(R.id.btn_delete);
        assertEquals(0, overlay().overlayImages.size());
        assertFalse(shown(R.id.btm_editor));
    }

    @Test
    public void opacitySliderSetsFiftyToHundredAndTogglingKeepsIt() {
        addOverlay();
        click(R.id.btn_icons_close);
        click(R.id.btn_transparent);
        assertTrue(shown(R.id.seek_transparent));
        SeekBar seek = view(R.id.seek_transparent);
        // Each progress change sets the opacity: 0 gives 50 and 20 gives 70. Hiding and showing
        // the slider again leaves the 70 in place.
        seek.setProgress(0);
        assertEquals(50, overlayImage(0).opacity);
        seek.setProgress(20);
        click(R.id.btn_transparent);
        click(R.id.btn_transparent);
        assertEquals(70, overlayImage(0).opacity);
    }

    @Test
    public void closingTheItemPanelShowsTheEditorBarOnlyWithAnOverlay() {
        openFromStart(1);
        click(R.id.btn_icons_close);
        assertTrue(shown(R.id.btm_categories));
        assertFalse(shown(R.id.btm_icons) || shown(R.id.btm_editor));
        openCategory(1);
        tap(item(0));
        click(R.id.btn_icons_close);
        assertTrue(shown(R.id.btm_editor));
    }

    @Test
    public void sampledDecodingKeepsBothSidesAtLeastAsAsked() {
        start();
        SFun f = activity.sFun;
        // The sample size doubles while half the next size still meets both requests. For a
        // 200x200 resource, (50,10) stops at 4 and gives width 50, while (10,51) stops at 2
        // because 50 < 51, giving width 100.
        assertEquals(50, f.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.man_1, 50, 10).getWidth());
        assertEquals(100, f.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.man_1, 10, 51).getWidth());
    }

    Bitmap accept() {
        addOverlay();
        click(R.id.btn_accept);
        return activity.picture;
    }

    void assertSameSize(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
    }

    @Test
    public void acceptShowsTheShareBarAndKeepsThePictureWithoutTheFrame() {
        Bitmap picture = accept();
        assertTrue(shown(R.id.btm_share) && shown(R.id.btm_bg));
        assertFalse(shown(R.id.btm_categories) || shown(R.id.btn_accept) || shown(R.id.btm_editor));
        RectF place = overlayImage(0).place;
        assertEquals(MAN_1, picture.getPixel((int) place.centerX(), (int) place.centerY()));
        // The white selection frame would cover this corner if it were drawn. Seeing the photo
        // there shows that accepting turns the frame off.
        assertEquals(PHOTO, picture.getPixel((int) place.left, (int) place.top));
    }

    @Test
    public void saveWritesTheFinishedPictureAsAJpeg() throws Exception {
        Bitmap picture = accept();
        click(R.id.btn_save);
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // The pictures directory starts empty in each test, so exactly one file means one save.
        assertEquals(1, files.length);
        assertSameSize(picture, BitmapFactory.decodeStream(new FileInputStream(files[0])));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheSavedJpegThroughAContentUri() throws Exception {
        Bitmap picture = accept();
        click(R.id.btn_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reads the file back through the content URI, the same way a receiving app would.
        assertSameSize(picture, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)));
    }

    /** Taps the third woman item, locked at the start. */
    void tapLocked() {
        openFromStart(1);
        tap(item(2));
    }

    @Test
    public void aLockedItemShowsThePopupInsteadOfItsPicture() {
        tapLocked();
        assertTrue(shown(R.id.popup));
        assertEquals(0, overlay().overlayImages.size());
        click(R.id.btn_popup_close);
        assertFalse(shown(R.id.popup));
    }

    @Test
    public void watchingWithNoAdReadyKeepsItLocked() {
        tapLocked();
        click(R.id.btn_watch);
        assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.sFun.getVar("item2_3"));
    }

    @Test
    public void aWatchedVideoUnlocksTheItemForGood() {
        tapLocked();
        // Readies one ad. The click's show consumes it and reports COMPLETED synchronously, so the
        // unlock happens inside the click.
        UnityAds.makeReadyForTest("rewardedVideo");
        click(R.id.btn_watch);
        assertNotEquals("", activity.sFun.getVar("item2_3"));
        assertFalse(shown(R.id.popup));
        assertFalse(locked(2));
        tap(item(2));
        assertEquals(1, overlay().overlayImages.size());

        // A new activity that reads the same preferences: item 2 stays unlocked while item 4 still
        // has its lock.
        openFromStart(1);
        assertFalse(locked(2));
        assertTrue(locked(4));
    }

    @Test
    public void aSkippedVideoUnlocksNothing() {
        tapLocked();
        // Delivers a skipped finish directly, bypassing show.
        activity.unityAd.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertEquals("", activity.sFun.getVar("item2_3"));
        assertTrue(shown(R.id.popup));
    }
}
