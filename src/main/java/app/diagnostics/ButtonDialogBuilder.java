/*
 * Builds a scrollable dialog whose body stacks an optional message, caller-supplied views and a
 * column of full-width buttons. The setters store state in fields and return the builder for
 * chaining. create turns that state into views through buildContentView and keeps the resulting
 * AlertDialog, so each button click can run its action and then cancel that dialog. showError is a
 * separate static helper that builds and shows a one-button error alert at once.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

public class ButtonDialogBuilder {
    /**
     * Describes one button: its label (literal text or a resource id), its colour style and its
     * click action; the setters chain.
     */
    public static class DialogButton {
        public enum ButtonStyle{
            normal,
            redText,
            redBackCenterText

        }
        private String text;
        private ButtonStyle style = ButtonStyle.normal;
        /**
         * -1 means the literal text is used. Any other value is read as a string resource id in
         * buildContentView, and that text goes through the builder's text replacements.
         */
        private int textResId = -1;
        private Runnable action;

        /**
         * Starts with an empty Runnable so the click handler can call action.run() without a null
         * check.
         */
        public DialogButton() {
            action = new Runnable() {
                @Override
                public void run() {
                }
            };
        }

        /**
         * Resets textResId so the literal text is used instead of any resource id.
         */
        public DialogButton setText(String text) {
            this.text = text;
            this.textResId = -1;
            return this;
        }
        public DialogButton setAction(Runnable action) {
            this.action = action;
            return this;
        }
        public DialogButton setStyle(ButtonStyle style) {
            this.style = style;
            return this;
        }
    }
    /**
     * A substring swap applied only to resource-based button labels. An empty conditionIds list
     * applies it to every such label; otherwise it applies only to labels whose resource id is
     * listed.
     */
    public static class TextReplacement {
        private String target;
        private String replacement;
        private List<Integer> conditionIds;
    }
    private List<DialogButton> buttons = new ArrayList<>();
    private List<TextReplacement> textReplacements = new ArrayList<>();
    private List<View> extraViews = new ArrayList<>();
    private String title;
    private CharSequence message;
    /**
     * Set by create and used by dismiss; stays null until create has run.
     */
    private AlertDialog dialog;
    private boolean centerText = false;
    /**
     * Left padding in pixels for each button's text; it is static, so all builders share it.
     */
    private static int margin = 30;
    private DialogInterface.OnCancelListener cancelListener = null;

    /**
     * Lays out, top to bottom, the message text, each extra view at full width, then each button
     * followed by a 1-pixel gray divider. The column is wrapped in a ScrollView so long button
     * lists scroll instead of being clipped. Extra views become children of this layout, and a
     * view can have only one parent, so create should run once if views were added.
     */
    private ViewGroup buildContentView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if(message != null) {
            final TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(30, 30, 30, 30);
            textView.setLayoutParams(params);
            // The setTextAppearance(int) overload exists only from API 23 (M); older devices need
            // the Context overload.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            else
                textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            textView.setText(message);
            layout.addView(textView);
        }
        for(int i = 0; i < extraViews.size(); i++) {
            final View v = extraViews.get(i);
            layout.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        for(int i = 0; i < buttons.size(); i++) {
            final DialogButton b = buttons.get(i);
            Button button = new Button(context);
            if(b.textResId == -1)
                button.setText(b.text);
            else {
                String text = context.getText(b.textResId).toString();
                // Replacements run in list order, each on the previous output. Example: label
                // "Delete %s" with target "%s", replacement "file" and empty conditionIds becomes
                // "Delete file".
                for(TextReplacement replacement: textReplacements) {
                    if(replacement.conditionIds.size() == 0) {
                        text = text.replace(replacement.target, replacement.replacement);
                    }
                    else if(replacement.conditionIds.contains(b.textResId)) {
                        text = text.replace(replacement.target, replacement.replacement);
                    }
                }
                button.setText(text);
            }
            // Style sets only text colour and background. Alignment comes from centerText for all
            // buttons alike, so redBackCenterText is centred only when setCenterText(true) is
            // called.
            switch (b.style) {
                case normal:
                    button.setTextColor(Color.BLACK);
                    button.setBackgroundResource(R.color.art_list_cancel_button_background_color);
                    break;
                case redText:
                    button.setTextColor(Color.RED);
                    button.setBackgroundResource(R.color.art_list_cancel_button_background_color);
                    break;
                case redBackCenterText:
                    button.setTextColor(Color.WHITE);
                    button.setBackgroundResource(R.color.art_list_delete_button_background_color);
                    break;
            }
            // Pads the left side only; top, right and bottom padding are set to zero.
            button.setPadding(margin, 0, 0, 0);
            if(centerText)
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            else
                button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // The action runs before the dialog closes. dismiss cancels the dialog, so a listener
            // from setOnCancelListener also fires after every button press.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    b.action.run();
                    dismiss();
                }
            });
            layout.addView(button);
            View spacer = new View(context);
            spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            spacer.setBackgroundColor(Color.GRAY);
            layout.addView(spacer);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Builds and shows the alert immediately. It is not stored in dialog, so dismiss has no effect
     * on it; listener receives the neutral OK click.
     */
    public static void showError(Context context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringResource.getInstance().getText("Error"));
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, listener);
        builder.show();
    }

    /**
     * Uses cancel, so the cancel listener runs; does nothing before create.
     */
    public void dismiss() {
        if(dialog != null)
            dialog.cancel();
    }

    /**
     * Builds fresh views from the current state and stores the dialog but does not show it, so the
     * caller must call show. Labels, styles and layout are fixed here. Each click reads its
     * button's action field only when pressed, so a later setAction still takes effect.
     */
    public AlertDialog create(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(buildContentView(context));
        if(cancelListener != null)
            builder.setOnCancelListener(cancelListener);
        dialog = builder.create();
        return dialog;
    }

    public ButtonDialogBuilder addView(View v) {
        extraViews.add(v);
        return this;
    }
    public ButtonDialogBuilder addButton(DialogButton button) {
        buttons.add(button);
        return this;
    }

    public ButtonDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public ButtonDialogBuilder setCenterText(boolean centerText) {
        this.centerText = centerText;
        return this;
    }

    public ButtonDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public ButtonDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
}
