/*
 * Builds a themed dialog from the alert_dialog layout the way the platform alert builder does. The
 * Builder collects a title, icon, message, list or custom view and up to three buttons, and
 * create() inflates the layout, fills or hides each panel and wires the clicks. Buttons sit in
 * three parallel slots (positive, negative, neutral) that map to button1..button3 and to the
 * which-values passed to listeners. Whether a press closes the dialog is read from the dialog's
 * flag at click time, so setClickButNotCloseEnable may be called after create().
 */
package com.dorriro.onlineanswer.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriro.onlineanswer.R;

/**
 * 自定义对话框, built like AlertDialog on the layout alert_dialog: an empty title hides the title
 * row, a button without a listener just closes the dialog.
 */
public class CustomAlertDialog extends Dialog {
	/**
	 * Read by the button click handlers built in Builder.create(); false keeps the default of
	 * closing after every press.
	 */
	private boolean clickButNotClose = false;

	public CustomAlertDialog(Context context) {
		super(context, R.style.Custom_Theme_Dialog_Alert);
	}

	/**
	 * true: a button with a listener only calls it and the dialog stays open (the listener closes it).
	 */
	public void setClickButNotCloseEnable(boolean enable) {
		clickButNotClose = enable;
	}

	public static class Builder {
		/**
		 * Slot i of buttonTexts and buttonListeners is shown on BUTTON_IDS[i] and reported as
		 * BUTTON_WHICH[i]. Both arrays must stay in the order of the setButton indexes: 0
		 * positive, 1 negative, 2 neutral.
		 */
		private static final int[] BUTTON_IDS = { R.id.button1, R.id.button2, R.id.button3 };
		private static final int[] BUTTON_WHICH = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL };

		private Context context;
		private CharSequence title, message;
		private int iconId, itemsId;
		private View view;
		private DialogInterface.OnClickListener itemsListener;
		/**
		 * A null text leaves that slot's button hidden; a text with a null listener gives a button
		 * that only closes the dialog.
		 */
		private CharSequence[] buttonTexts = new CharSequence[3];
		private DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconId = iconId;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		/**
		 * itemsId is a string-array resource; it wins over setView when both are given, since
		 * create() checks it first.
		 */
		public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
			this.itemsId = itemsId;
			this.itemsListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(0, context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(1, context.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(2, text, listener);
		}

		private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[index] = text;
			buttonListeners[index] = listener;
			return this;
		}

		public CustomAlertDialog create() {
			// Final so the click handlers below can dismiss it and hand it to the listeners.
			final CustomAlertDialog dialog = new CustomAlertDialog(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
			// TextUtils.isEmpty treats null and "" alike, so either hides the whole top panel,
			// icon included.
			if (TextUtils.isEmpty(title)) {
				layout.findViewById(R.id.topPanel).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(R.id.alertTitle)).setText(title);
				ImageView iconV = (ImageView) layout.findViewById(R.id.icon);
				// 0 is the unset default of iconId, so no icon was given and the image view is
				// hidden.
				if (iconId != 0) {
					iconV.setImageResource(iconId);
				} else {
					iconV.setVisibility(View.GONE);
				}
			}
			// Unlike the title, only null hides the message panel; an empty message still shows an
			// empty panel.
			if (message == null) {
				layout.findViewById(R.id.contentPanel).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			}
			ViewGroup customPanel = (ViewGroup) layout.findViewById(R.id.customPanel);
			if (itemsId != 0) {
				ListView listV = new ListView(context);
				listV.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1,
						context.getResources().getTextArray(itemsId)));
				listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// A list pick always closes the dialog before the listener runs. The
						// listener gets the row position, e.g. 2 for the third string of the
						// array.
						dialog.dismiss();
						if (itemsListener != null) {
							itemsListener.onClick(dialog, position);
						}
					}
				});
				customPanel.addView(listV);
			} else if (view != null) {
				customPanel.addView(view);
			} else {
				customPanel.setVisibility(View.GONE);
			}
			boolean hasButton = false;
			// Each of the three slots is checked on its own; e.g. setting only a positive and a
			// neutral text shows button1 and button3 and hides button2.
			for (int i = 0; i < 3; i++) {
				Button btn = (Button) layout.findViewById(BUTTON_IDS[i]);
				if (buttonTexts[i] == null) {
					btn.setVisibility(View.GONE);
					continue;
				}
				hasButton = true;
				btn.setText(buttonTexts[i]);
				// Copied into finals on each pass so every handler keeps its own slot's listener
				// and which-value.
				final DialogInterface.OnClickListener listener = buttonListeners[i];
				final int which = BUTTON_WHICH[i];
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, which);
						}
						// A button without a listener always closes the dialog. One with a
						// listener closes it only while clickButNotClose is false at the moment of
						// the click.
						if (listener == null || !dialog.clickButNotClose) {
							dialog.dismiss();
						}
					}
				});
			}
			// With no button text at all, the whole button row is hidden so no empty bar remains.
			if (!hasButton) {
				layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
