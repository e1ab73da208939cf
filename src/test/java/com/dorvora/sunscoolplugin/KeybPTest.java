/*
 * Tests for KeybP, taken from a launched OverrideUnityActivity. They cover the bottom dialog that
 * holds the input row, calls made from a non-main "game" thread, setting and filtering text, and
 * the layout listener that decides whether the soft keyboard is shown. They also cover the
 * music-volume, mail-client, email-chooser and dp/px helpers. Keyboard height is simulated by
 * laying out the decor view taller than the visible display frame and dispatching a global layout.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeybPTest {
    private OverrideUnityActivity activity;
    private KeybP keyb;

    @Before
    public void launch() {
        activity = Host.launch();
        // The instance the activity built, so the test works on the same window and dialog that
        // KeybP uses.
        keyb = activity.keyb;
    }

    /**
     * Assumes the EditText is the first child of the first child of the dialog's content view. A
     * change to that layout breaks this cast.
     */
    private static EditText editText(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * The window's visible frame. The height tests measure against it.
     */
    private Rect visibleFrame() {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame;
    }

    @Test
    public void openKeyboardShowsOneBottomDialogWithTheGivenInputRow() {
        assertEquals("ok", keyb.OpenKeyboard(false, Color.RED, Color.YELLOW, 120, 40));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        EditText input = editText(dialog);
        assertEquals(Color.RED, input.getCurrentTextColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) input.getBackground()).getColor());
        assertEquals(120, input.getLayoutParams().height);
        assertEquals(40f, input.getTextSize(), 0f);

        // A second open, even with other colours, reuses the dialog: only one dialog has ever been
        // shown.
        assertEquals("ok", keyb.OpenKeyboard(false, Color.BLUE, Color.BLACK, 60, 20));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Stands in for Unity's game thread. The thread is joined first, then the main looper is
     * idled, so any work the calls posted to the main thread runs before the asserts.
     */
    private void onGameThread(Runnable calls) throws InterruptedException {
        Thread game = new Thread(calls);
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsFromTheGameThreadBeforeTheQueuedDialogIsBuiltLeaveAtMostOneDialog() throws InterruptedException {
        // Both opens are queued before the main thread builds anything, yet only one dialog
        // results.
        onGameThread(() -> {
            keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
            keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
        });
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Hide, open and hide all queued together leave the dialog dismissed, and no new dialog is
        // shown.
        onGameThread(() -> {
            keyb.hideKeyboard();
            keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
            keyb.hideKeyboard();
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void setAndGetTextNeedADialogAndGetTextDropsSurrogatesAndSymbols() {
        // Without a dialog, setText reports "setDialog == null" and getText gives an empty string.
        assertEquals("setDialog == null", keyb.setText("lost"));
        assertEquals("", keyb.getText());

        keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
        // Seven chars: "Hi", a surrogate pair, a space, a symbol and "x". getText keeps only "Hi
        // x", so the pair and the symbol go and the space stays.
        String typed = "Hi\uD83D\uDE00 \u263Ax";
        assertEquals("ok", keyb.setText(typed));
        EditText input = editText(ShadowDialog.getLatestDialog());
        assertEquals(typed, input.getText().toString());
        // The cursor is placed at the end of the set text, index 7.
        assertEquals(typed.length(), input.getSelectionEnd());
        assertEquals("Hi x", keyb.getText());
    }

    @Test
    public void hideKeyboardDismissesTheDialogAndTheNextOpenBuildsANewOne() {
        keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
        Dialog first = ShadowDialog.getLatestDialog();
        // hideKeyboard returns 0 and drops the dialog, so setText fails again afterwards.
        assertEquals(0, keyb.hideKeyboard());
        assertFalse(first.isShowing());
        assertFalse(keyb.isActive());
        assertEquals("setDialog == null", keyb.setText("x"));

        // With the first argument true, the input row is 1 px tall and getViewHeight subtracts no
        // row, giving the whole visible frame.
        keyb.OpenKeyboard(true, Color.BLACK, Color.WHITE, 100, 30);
        Dialog hidden = ShadowDialog.getLatestDialog();
        assertTrue(hidden.isShowing());
        assertEquals(1, editText(hidden).getLayoutParams().height);
        assertEquals(visibleFrame().height(), keyb.getViewHeight());
    }

    @Test
    public void keyboardWatchMarksShownAtThresholdAndDismissesWhenItCloses() {
        keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
        View decor = activity.getWindow().getDecorView();
        Rect frame = visibleFrame();
        // Row height 100 plus 48, scaled by density; at density 1.0 this is 148 px.
        int threshold = Math.round((100 + 48) * activity.getResources().getDisplayMetrics().density);

        // A height difference of one below the threshold does not count as a shown keyboard.
        decor.layout(0, 0, frame.width(), frame.height() + threshold - 1);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(keyb.isActive());

        // Reaching the threshold exactly marks the keyboard as shown and opened, and the debug
        // string reports the same difference.
        decor.layout(0, 0, frame.width(), frame.height() + threshold);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(keyb.isActive());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("heightDiff=" + threshold + "  estimatedKeyboardHeight=" + threshold + "  isShown=true  wasOpened=true",
                keyb.GetKeybHeightDefault());

        // The difference drops back to 0 after having opened, so KeybP treats the keyboard as
        // closed and dismisses the dialog.
        decor.layout(0, 0, frame.width(), frame.height());
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(keyb.isActive());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void viewAndKeyboardHeightsCountTheInputRow() {
        keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 100, 30);
        View decor = activity.getWindow().getDecorView();
        Rect frame = visibleFrame();
        // Decor 300 px taller than the frame. The view height loses the 100 px row (frame − 100),
        // and the keyboard height adds it (300 + 100 = 400).
        decor.layout(0, 0, frame.width(), frame.height() + 300);
        assertEquals(frame.height() - 100, keyb.getViewHeight());
        assertEquals(300 + 100, keyb.getKeyboardHeight());
    }

    @Test
    public void musicVolumeIsTheMusicStreamOverItsMaximum() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // Integer half of the maximum, over the maximum. If the maximum were 15, this is 7/15 ≈
        // 0.467.
        assertEquals((float) (max / 2) / max, keyb.getMusicVolume(), 1e-6f);
    }

    @Test
    public void mailClientLookupAndSendEmailChooser() {
        // No activity yet handles SEND with this MIME type.
        assertFalse(keyb.isMailClientPresent("message/rfc822"));
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        assertTrue(keyb.isMailClientPresent("message/rfc822"));

        // SendEmail starts a chooser that wraps one SEND intent carrying the address, subject and
        // body.
        keyb.SendEmail("kid@example.com", "Lesson", "Done!");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(List.of("kid@example.com"), List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Lesson", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Done!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dpAndPxConvertByXdpi() {
        // At 320 xdpi one dp is 320/160 = 2 px. So 10 dp gives 20 px, 20 px gives 10 dp, and 25 px
        // gives 12.5, rounded to 13.
        activity.getResources().getDisplayMetrics().xdpi = 320f;
        assertEquals(20, keyb.dpToPx(10));
        assertEquals(10, keyb.pxToDp(20));
        assertEquals(13, keyb.pxToDp(25));
    }
}
