/*
 * A tappable chip that shows one recipient's number or name and toggles between a plain and a
 * marked look. setNumber stores the raw value in displayName and shows it stripped by NumberUtils.
 * Marking a chip records its phoneNumber in RecipientsEditor.pendingNumber and shows name and
 * number together. In mode 0, marking also sends message 28 to the handler; toggleAndFocus
 * requests focus instead.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.util.NumberUtils;

public class NewMessageWidgetItem extends TextView {
   public String phoneNumber;
   boolean marked;
   private Context context;
   /**
    * Mode 0 adds a key listener and lets toggle send its message; the XML constructor leaves it at
    * 0.
    */
   private int mode;
   Handler handler;
   private String displayName;

   /**
    * No handler is set here, so toggle sends nothing even though mode is 0 and the key listener is
    * attached.
    */
   public NewMessageWidgetItem(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      this.setup();
   }

   public NewMessageWidgetItem(Context context, Handler handler, int mode) {
      super(context);
      this.context = context;
      this.handler = handler;
      this.mode = mode;
      this.setup();
   }

   private void setup() {
      setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      setTextColor(Color.BLACK);
      setTextSize(16);
      setSingleLine();
      setBackgroundResource(R.drawable.number_toner_bg);
      setOnClickListener(new NewMessageClickListener(this));
      setId(R.id.new_message);
      if (mode == 0)
         setOnKeyListener(new NewMessageKeyListener(this));
   }

   /**
    * phoneNumber is not set here. If stripping leaves nothing, both displayName and the text
    * become the unknown-number string, which toggle later shows on unmarking.
    */
   public final void setNumber(String num) {
      final String formatNum = NumberUtils.stripSipUri(num);
      if (TextUtils.isEmpty(formatNum)) {
         displayName = context.getString(R.string.unknow_number);
         setText(displayName);
      } else {
         displayName = num;
         setText(formatNum);
      }
   }

   public final boolean isMarked() {
      return marked;
   }

   public final void toggle() {
      if (marked) {
         marked = false;
         setBackgroundResource(R.drawable.number_toner_bg);
         setText(NumberUtils.stripSipUri(displayName));
      } else {
         RecipientsEditor.pendingNumber = phoneNumber;

         marked = true;
         setBackgroundResource(R.drawable.number_toner_sel);
         String name = NumberUtils.stripSipUri(displayName);
         // When the name is the number itself it is shown once; otherwise as "name number", both
         // stripped.
         if (TextUtils.equals(displayName, phoneNumber)) {
            setText(name);
         } else {
            String num = NumberUtils.stripSipUri(phoneNumber);
            setText(name + " " + num);
         }

         if (mode == 0 && handler != null) {
            // Sent only in mode 0 and only when a handler was given.
            Message msg = new Message();
            msg.what = 28;
            handler.sendMessage(msg);
         }
      }
   }

   /**
    * Same as toggle, except marking requests focus instead of messaging the handler.
    */
   public final void toggleAndFocus() {
      if (marked) {
         marked = false;
         setBackgroundResource(R.drawable.number_toner_bg);
         setText(NumberUtils.stripSipUri(displayName));
      } else {
         RecipientsEditor.pendingNumber = phoneNumber;

         marked = true;
         setBackgroundResource(R.drawable.number_toner_sel);
         String name = NumberUtils.stripSipUri(displayName);
         if (TextUtils.equals(displayName, phoneNumber)) {
            setText(name);
         } else {
            String num = NumberUtils.stripSipUri(phoneNumber);
            setText(name + " " + num);
         }

         requestFocus();
      }
   }
}
