/*
 * Drives the editor's settings pages through Robolectric the way a user would: rows are tapped,
 * bar and menu actions are clicked, and pickers are answered through activity results.
 * `openEditor` builds a fresh `EditorActivity` for the shared render state and takes the root
 * module from `EditorModules`. Tests therefore see modules left by earlier tests unless they clear
 * them. `page`, `row`, `click`, `addModule` and `open` move through the pager and its lists.
 * `idle` runs the main looper and pending fragment transactions after each step. `save` clicks the
 * preset save action, reads the written config back for the same render state and returns its
 * `preset_root` object, against which most assertions are made. Native graphics mode lets
 * `drawnCenter` read real pixels.
 */
package org.lansaza.lib.editor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.app.ColorPickerActivity;
import org.lansaza.app.FontPickerActivity;
import org.lansaza.config.EnvConfig;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.editor.ModulePrefsFragment;
import org.lansaza.lib.editor.expression.EditorView;
import org.lansaza.lib.editor.expression.samples.FormulaSample;
import org.lansaza.lib.editor.preference.BasePreferenceView;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RenderModuleInflater;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.render.view.TextModuleView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.lansaza.storage.SpaceStore;

/**
 * The editor's settings pages, used as a user does: rows tapped, the bar's and the menu's actions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPagesTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The same state goes into the editor intent and into `openConfigInput`, so `save` reads back
     * the config the editor wrote for it.
     */
    private final KContext.RenderState state = new KContext.RenderState();
    /**
     * Both are set by `openEditor`. While `activity` is null, `idle` only runs the looper.
     */
    private EditorActivity activity;
    private RootLayerModule root;

    @Test
    public void editsMadeFromThePagesAreSaved() throws Exception {
        openEditor();
        // The root can already hold modules from earlier tests, so every index below is relative
        // to this count. For example, with 2 modules the new text is at index 2.
        int modules = root.getModuleCount();

        // The root's first page lists its modules; a text is added from the module list, and
        // closing the list goes back to the page
        ModuleRListPrefFragment items = page(ModuleRListPrefFragment.class);
        addModule("Text");
        assertTrue(screen() instanceof ModulePrefsFragment);
        assertEquals(modules + 1, items.getItemCount());
        RenderModule text = root.getModules()[modules];

        // Its row opens its pages; the text row opens the formula editor
        click(row(items, text.getId()));
        // The text row does not open a settings page. It opens the formula editor, whose
        // `EditorView` takes the insert below.
        click(row(page(TextPrefFragment.class), "text_expression"));
        find(screen().requireView(), EditorView.class).insert("[b]World[/b]", true);
        // The formula editor's save writes the expression to the module. The idle lets that run
        // before the value is read.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("[b]World[/b]", text.getString("text_expression"));
        // BBCode is on for the text row: the module shows it as styles
        assertEquals("World", ((TextModuleView) text.getView()).getText());

        // A touch event, whose row opens its settings
        EventListPrefFragment events = page(EventListPrefFragment.class);
        // Adds an event to the text. Event rows are keyed by position, so "0" is the first one.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        click(row(events, "0"));
        // The touch settings are shown as the first child fragment of the editor's screen.
        Fragment touch = screen().getChildFragmentManager().getFragments().get(0);
        assertTrue(touch instanceof TouchPrefFragment);
        // `row` throws `AssertionError` when no row has the key, so this line checks that the
        // touch page offers an action.
        row((TouchPrefFragment) touch, "action");
        activity.onBackPressed();
        idle();
        // A scroll animation, whose action is picked from its row
        AnimationRListPrefFragment animations = page(AnimationRListPrefFragment.class);
        // Adding an animation first asks for its type in a list dialog. Item 0 is taken, which is
        // saved as "SCROLL".
        shadowOf(activity).clickMenuItem(R.id.action_add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        click(row(animations, "0"));
        ((ListView) screen().requireView()).performItemClick(null, 2, 0);
        idle();
        activity.onBackPressed();
        idle();

        // A shape, moved in front of the text, then checked and removed through the bar
        items = page(ModuleRListPrefFragment.class);
        addModule("Shape");
        // Moves the new shape, added after the text, to the text's index. The text then sits one
        // place further on until the shape is removed.
        items.onItemMoved(modules + 1, modules);
        RenderModule shape = root.getModules()[modules];
        assertEquals("ShapeModule", shape.getClass().getSimpleName());
        ((CheckBox) row(items, shape.getId()).findViewById(org.lansaza.lockscreen.R.id.checkbox)).setChecked(true);
        // `actionMode` is private and the test has no other handle on the bar that checking a row
        // opens, so it is read by reflection to run the remove action.
        Field mode = BaseRListPrefFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(items)).getMenu().performIdentifierAction(org.lansaza.lockscreen.R.id.action_remove, 0);
        idle();
        // Only the checked shape is removed, so the count is back to the earlier modules plus the
        // text.
        assertEquals(modules + 1, root.getModuleCount());
        assertEquals(modules + 1, items.getItemCount());

        // A global from the globals page's dialog, and a flow
        GlobalRListPrefFragment globals = page(GlobalRListPrefFragment.class);
        int globalRows = globals.getItemCount();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        // The title "Accent" is stored under the lower-case key "accent", as the saved JSON shows.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(org.lansaza.lockscreen.R.id.edit_title)).setText("Accent");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(globalRows + 1, globals.getItemCount());
        FlowRListPrefFragment flows = page(FlowRListPrefFragment.class);
        int flowRows = flows.getItemCount();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        assertEquals(flowRows + 1, flows.getItemCount());

        // After the shape's removal the text is back at index `modules`, which is where its saved
        // entry is read.
        JsonObject saved = save();
        assertEquals(modules + 1, saved.getAsJsonArray("internal_modules").size());
        JsonObject savedText = saved.getAsJsonArray("internal_modules").get(modules).getAsJsonObject();
        assertEquals("TextModule", savedText.get("internal_type").getAsString());
        assertEquals("[b]World[/b]", savedText.get("text_expression").getAsString());
        assertEquals(1, savedText.getAsJsonArray("internal_events").size());
        JsonObject animation = savedText.getAsJsonArray("internal_animations").get(0).getAsJsonObject();
        assertEquals("SCROLL", animation.get("type").getAsString());
        assertEquals("FADE", animation.get("action").getAsString());
        assertEquals("Accent", saved.getAsJsonObject("globals_list").getAsJsonObject("accent").get("title").getAsString());
        assertEquals(flowRows + 1, saved.getAsJsonArray("internal_flows").size());
    }

    /**
     * The pickers that settings open by intent store what the user picks, and the preview draws it:
     * a colour, a font of the space, an imported image.
     */
    @Test
    public void pickedValuesAreStoredAndDrawn() throws Exception {
        openEditor();
        // From an empty preset (the editor keeps the one an earlier test edited)
        for (RenderModule module : root.getModules()) {
            // Iterates the array that `getModules` returned, so removing from the root inside the
            // loop still visits each module.
            root.removeModule(module);
        }
        EnvConfig space = EditorModules.getInstance(activity).getConfig().getSpace();
        // One byte is enough for the font picker to list the file. Its parent folders are created
        // first because `Files.write` does not create them.
        File font = SpaceStore.getInstance(space).getFile(context, "fonts/Clock.ttf", true);
        font.getParentFile().mkdirs();
        Files.write(font.toPath(), new byte[]{0});
        File image = File.createTempFile("red", ".png");
        // An 8×8 PNG filled with red is written to a temp file, to be imported as the bitmap.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The colour of a shape: the picker starts from the stored colour and sends the new one
        RenderModule shape = open("ShapeModule");
        // The colour row starts the colour picker for a result, and `pick` runs it and hands the
        // result back.
        click(row(page(PaintPrefFragment.class), "paint_color"));
        pick(ColorPickerActivity.class, a -> {
            ((EditText) a.findViewById(org.lansaza.lockscreen.R.id.new_hex_val)).setText("#FF00FF00");
            // Clicking the new colour's panel is how the picker returns the typed colour.
            a.findViewById(org.lansaza.lockscreen.R.id.new_color_panel).performClick();
        });
        assertEquals("#FF00FF00", shape.getString("paint_color"));
        // `getPixel` returns ARGB as an int, and the literal `0xFF00FF00` is the same int, so the
        // opaque green compares equal.
        assertEquals(0xFF00FF00, drawnCenter(shape.getView()));
        activity.onBackPressed();
        // With the shape gone, the text added next is at index 0 and the bitmap at index 1, which
        // are the indices read from the saved JSON below.
        root.removeModule(shape);

        // The font of a text, from the space's fonts
        RenderModule text = open("TextModule");
        click(row(page(TextPrefFragment.class), "text_family"));
        pick(FontPickerActivity.class, a -> ((ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0));
        // A picked space font is stored as a `kfile` URI: the space id followed by the font's path
        // inside the space.
        assertEquals("kfile://" + space.getSpaceId() + "/fonts/Clock.ttf", text.getString("text_family"));
        activity.onBackPressed();

        // An image imported into the space's bitmaps
        RenderModule bitmap = open("BitmapModule");
        // The bitmap row's value starts an activity for a result. It is answered with a file URI
        // of the red PNG.
        row(page(BitmapPrefFragment.class), "bitmap_bitmap").findViewById(org.lansaza.lockscreen.R.id.value).performClick();
        idle();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The import runs in the background, so this polls up to 100 times at 20 ms until the
        // value is set.
        for (int i = 0; i < 100 && bitmap.getString("bitmap_bitmap").isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(bitmap.getString("bitmap_bitmap").startsWith("kfile://" + space.getSpaceId() + "/bitmaps/IMG"));
        // The import closes its own screen only: the bitmap's pages are shown
        idle();
        assertSame(bitmap, ((ModulePrefsFragment) screen()).getModule());
        // The image loads in the background, and the preview draws it at one of its updates (the
        // clock's ticks)
        for (int i = 0; i < 400 && drawnCenter(bitmap.getView()) != Color.RED; i++) {
            if (i % 25 == 0) {
                ContentUpdater.getInstance().postFlags(UpdateFlags.TICK_SECOND_FLAGS);
            }
            Thread.sleep(20);
            idle();
        }
        assertEquals(Color.RED, drawnCenter(bitmap.getView()));

        // Saved with the image, and the lock screen is told to reload; a later change is saved too
        int reloads = reloads();
        assertEquals(bitmap.getString("bitmap_bitmap"), save().getAsJsonArray("internal_modules").get(1).getAsJsonObject().get("bitmap_bitmap").getAsString());
        assertEquals(reloads + 1, reloads());
        // A change after the first save must show up in the next save.
        text.setValue("text_expression", "Saved again");
        assertEquals("Saved again", save().getAsJsonArray("internal_modules").get(0).getAsJsonObject().get("text_expression").getAsString());
    }

    /** A global whose typed title has folders, "A/B/X", is stored inside them: "a", then "a/b". */
    @Test
    public void aGlobalTypedWithFoldersIsStoredInsideThem() throws Exception {
        openEditor();
        page(GlobalRListPrefFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(org.lansaza.lockscreen.R.id.edit_title)).setText("A/B/X");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Global keys are lower-case paths. "A/B/X" gives the folders "a" and "a/b" and the global
        // "a/b/x", with nothing at the top level for "b" or "x".
        JsonObject globals = save().getAsJsonObject("globals_list");
        assertEquals("FOLDER", globals.getAsJsonObject("a").get("type").getAsString());
        assertEquals("FOLDER", globals.getAsJsonObject("a/b").get("type").getAsString());
        assertTrue(globals.has("a/b/x"));
        assertFalse(globals.has("b") || globals.has("x"));
    }

    /** An image's rotation modes offer the flips; a text's do not. */
    @Test
    public void onlyAnImageCanBeFlippedByItsRotation() throws Exception {
        openEditor();
        open("BitmapModule");
        // Labels are compared through `Rotate.label(context)`, so the test follows whatever text
        // the resources give.
        List<String> imageModes = rotateModes(page(BitmapPrefFragment.class), "bitmap_rmode");
        assertTrue(imageModes.contains(Rotate.FLIP_X.label(context)) && imageModes.contains(Rotate.FLIP_Y.label(context)));
        activity.onBackPressed();
        open("TextModule");
        List<String> textModes = rotateModes(page(TextPrefFragment.class), "text_rotate_mode");
        assertTrue(textModes.contains(Rotate.DEG90.label(context)));
        assertFalse(textModes.contains(Rotate.FLIP_X.label(context)) || textModes.contains(Rotate.FLIP_Y.label(context)));
    }

    /** A quarter turn moves the shape round by its radius, so the radius can be set. */
    @Test
    public void aShapeTurnedAQuarterOffersItsRadius() throws Exception {
        openEditor();
        RenderModule shape = open("ShapeModule");
        ShapePrefFragment page = page(ShapePrefFragment.class);
        // The page shows the radius row only for some rotation modes. The idle lets the page
        // rebuild its rows after the value change.
        shape.setValue("shape_rotate_mode", Rotate.DEG90);
        idle();
        // `row` throws `AssertionError` when the key is missing. It returning at all shows that
        // the row was added.
        assertNotNull(row(page, "shape_rotate_radius"));
    }

    /** The labels of the choices that a list row's value opens. */
    private List<String> rotateModes(BaseRListPrefFragment page, String key) {
        // Clicking the row's value, not the row itself, opens the choices dialog.
        row(page, key).findViewById(org.lansaza.lockscreen.R.id.value).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.dismiss();
        // The shadow still holds the dialog's items after `dismiss`, so the dialog can be closed
        // before they are read.
        return Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).collect(Collectors.toList());
    }

    /**
     * In the formula editor's samples, a starred formula is listed in the favourites with a delete
     * button that removes it; a built-in list has no delete button.
     */
    @Test
    public void onlyFavouriteFormulasHaveADeleteButton() throws Exception {
        openEditor();
        open("TextModule");
        click(row(page(TextPrefFragment.class), "text_expression"));
        // The formula must be in the editor before the star action, which saves the current
        // formula under the typed name.
        find(screen().requireView(), EditorView.class).insert("$df(hh)$", true);
        shadowOf(activity).clickMenuItem(R.id.action_star);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Hours");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The favourite is saved in the background, so this waits up to 100 × 20 ms for
        // `loadFaves` to list it.
        for (int i = 0; i < 100 && FormulaSample.loadFaves(context).length == 0; i++) {
            Thread.sleep(20);
        }
        // The BBCode samples, second in the list
        sampleRow(1).performClick();
        assertEquals(View.GONE, sampleRow(0).findViewById(org.lansaza.lockscreen.R.id.action_delete).getVisibility());
        activity.onBackPressed();
        // The favourites, first in the list
        sampleRow(0).performClick();
        ImageView delete = sampleRow(0).findViewById(org.lansaza.lockscreen.R.id.action_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertNotNull(delete.getDrawable());
        delete.performClick();
        // The delete also runs in the background, so this polls until `loadFaves` is empty.
        for (int i = 0; i < 100 && FormulaSample.loadFaves(context).length > 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(0, FormulaSample.loadFaves(context).length);
    }

    /** The row at that position of the formula editor's shown sample list, once loaded. */
    private View sampleRow(int position) throws InterruptedException {
        // Polls up to 100 times at 20 ms. The shown list is laid out on each pass so that holders
        // exist for `findViewHolderForAdapterPosition`. If no row appears, `row` stays null and
        // the return throws.
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            Thread.sleep(20);
            idle();
            View shown = screen().getChildFragmentManager().findFragmentById(org.lansaza.lockscreen.R.id.container).requireView();
            row = layOut(find(shown, RecyclerView.class)).findViewHolderForAdapterPosition(position);
        }
        return row.itemView;
    }

    private int reloads() {
        // Robolectric keeps every broadcast the app sent, so this is a running total across the
        // whole test. Callers compare two readings.
        return (int) shadowOf((Application) context).getBroadcastIntents().stream().filter(i -> Preset.actionReload.equals(i.getAction())).count();
    }

    /** A module dragged by its handle from the first row to the third goes there. */
    @Test
    public void aDragMovesTheModuleAsFarAsTheFingerGoes() throws Exception {
        openEditor();
        // Makes sure there are at least three rows, so a move from the first row to the third is
        // possible.
        while (root.getModuleCount() < 3) {
            root.addModule(new RenderModuleInflater(root).withParent(root).withClassName("TextModule").buildModule());
        }
        RenderModule first = root.getModules()[0];
        ModuleRListPrefFragment items = page(ModuleRListPrefFragment.class);
        RecyclerView list = layOut(find(items.requireView(), RecyclerView.class));
        View handle = row(items, first.getId()).getDragView();
        Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        // Converts the handle's bounds into the list's coordinates, where the touch events are
        // dispatched.
        list.offsetDescendantRectToMyCoords(handle, at);
        // One row's height, measured from the tops of the first two laid-out rows.
        int rowHeight = list.getChildAt(1).getTop() - list.getChildAt(0).getTop();
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // Moves from the handle's centre down 2.5 row heights in steps of an eighth of a row. For
        // example, with rowHeight 160 the steps are 20 px and the finger goes from y to y + 400 in
        // 21 moves. The row height must be at least 8, or the step is 0 and the loop does not end.
        // The list is laid out again before each move so the swapped rows are placed where the
        // next move expects them.
        for (int y = at.centerY(); y <= at.centerY() + 5 * rowHeight / 2; y += rowHeight / 8) {
            layOut(list).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, at.centerX(), y, 0));
            idle();
        }
        // The up event is sent at the starting point. The test expects the order set by the moves
        // to stand, with the first module at index 2.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        assertSame(first, root.getModules()[2]);
    }

    /** The colour a module's view draws at its centre. */
    private static int drawnCenter(View view) {
        // Uses the view's current size. A view that has not been laid out has width 0, and
        // `createBitmap` throws for that.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }

    /**
     * Acts on the picker screen the way the user would, before its result is taken.
     */
    private interface Picking {
        void pick(Activity picker);
    }

    /** Runs the picker that the editor started, as the user would, and hands its result back. */
    private void pick(Class<? extends Activity> type, Picking picking) {
        // Takes the activity the editor last started for a result, which the preceding row click
        // must have started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent started = request.intent;
        assertEquals(type.getName(), context.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // The picker is built with the very intent the editor sent, so it starts from the stored
        // value passed in it.
        Activity picker = Robolectric.buildActivity(type, started).setup().get();
        picking.pick(picker);
        // Returns whatever result code and intent the picker set, under the editor's request code.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** A new module of the root, its pages open. */
    private RenderModule open(String type) {
        // Built through the inflater, as the editor builds modules. It is then added to the root,
        // and its pages are opened through the action builder.
        RenderModule module = new RenderModuleInflater(root).withParent(root).withClassName(type).buildModule();
        root.addModule(module);
        activity.createActionBuilder(ModulePrefsFragment.class, module).start();
        idle();
        return module;
    }

    private void openEditor() throws InterruptedException {
        // A new activity for each test, with the same render state. Modules held by
        // `EditorModules` carry over between tests.
        activity = Robolectric.buildActivity(EditorActivity.class, KAppUtils.createEditorIntent(context, state)).setup().get();
        // The first screen is shown after a background load. This waits up to 100 × 20 ms for the
        // fragment in the editor container.
        for (int i = 0; i < 100 && screen() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        root = (RootLayerModule) EditorModules.getInstance(activity).getModule(null);
    }

    /** Adds a module from the module list that the page's "add" opens. */
    private void addModule(String title) {
        // The page's add action opens the module list as the editor's screen.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        RecyclerView grid = layOut(find(screen().requireView(), RecyclerView.class));
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Compares each tile's title text and clicks every tile whose title matches exactly.
            if (title.equals(((TextView) grid.getChildAt(i).findViewById(org.lansaza.lockscreen.R.id.title)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private JsonObject save() throws Exception {
        // There is no signal when the save ends, so this waits a fixed 50 × 20 ms, about 1 s,
        // before reading the config.
        shadowOf(activity).clickMenuItem(R.id.action_preset_save);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
        try (InputStream in = AppSettings.getInstance(context).openConfigInput(state)) {
            // Only the `preset_root` object is returned. It holds the modules, globals and flows
            // that the tests check.
            return JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject().getAsJsonObject("preset_root");
        }
    }

    private void idle() {
        // The looper runs again after `executePendingTransactions`, so that work posted by the
        // transactions also runs.
        ShadowLooper.idleMainLooper();
        if (activity != null) {
            activity.getSupportFragmentManager().executePendingTransactions();
            ShadowLooper.idleMainLooper();
        }
    }

    private Fragment screen() {
        // The fragment shown in the editor's container. It is null until the editor has shown its
        // first screen.
        return activity.getSupportFragmentManager().findFragmentById(org.lansaza.lockscreen.R.id.editor_container);
    }

    /** The page of the shown module's pager, brought to the front. */
    private <T extends BaseRListPrefFragment> T page(Class<T> type) {
        // Selects each pager position in turn and idles, so the page at that position is created
        // before `instantiateItem` hands it back.
        ViewPager pager = screen().requireView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            idle();
            Object page = pager.getAdapter().instantiateItem(pager, i);
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        // Reached only when no position holds a page of the asked type.
        throw new AssertionError("No page " + type);
    }

    private BasePreferenceView<?> row(BaseRListPrefFragment page, String key) {
        // Only rows laid out within the 1080 × 4000 bounds are searched. In each row, the first
        // `BasePreferenceView` found is the one whose key is compared.
        RecyclerView list = layOut(find(page.requireView(), RecyclerView.class));
        for (int i = 0; i < list.getChildCount(); i++) {
            BasePreferenceView<?> view = find(list.getChildAt(i), BasePreferenceView.class);
            if (key.equals(view.getKey())) {
                return view;
            }
        }
        throw new AssertionError("No row " + key);
    }

    private void click(BasePreferenceView<?> row) {
        // Calls the row's click handler directly, with the row as the clicked view, rather than
        // dispatching a touch.
        row.onClick(row);
        idle();
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Robolectric does not lay views out by itself. An exact 1080 × 4000 measure and layout
        // gives the list child views to find and click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth first, the view itself included. Returns the first match, or null when the tree
        // has none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
