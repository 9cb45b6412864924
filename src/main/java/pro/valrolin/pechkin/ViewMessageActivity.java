/*
 * Shows one message for reading, composing, replying, drafting or deleting. The mode is chosen by
 * whether the "type" intent extra contains "view" or "send", and the "id" extra names a stored
 * message, with -1 meaning none. Messages are read from and written to BMPrivateData, and the
 * names shown in the address fields are mapped back to addresses with BMPrivateData.getAddress
 * before saving. A text watcher on the recipient field revalidates it on every change and shows or
 * hides the send menu item, which exists only after onCreateOptionsMenu has run. Replying turns a
 * read-only view into a send form, and after sending the type gains " complated" so that Back no
 * longer offers to save a draft.
 */
package pro.valrolin.pechkin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import pro.valrolin.Bitmessage.BMAddressUtils;
import pro.valrolin.Bitmessage.BMLog;
import pro.valrolin.Bitmessage.BMMessage;
import pro.valrolin.Bitmessage.BMPrivateData;

public class ViewMessageActivity extends AppCompatActivity implements PechkinConstant {
   private TextView viewAddressFrom;
   private EditText viewAddressTo;
   private EditText viewTitle;
   private EditText viewBody;
   /**
    * Holds the stored message id from the intent, or -1 when composing a new message; it also
    * decides whether the delete item is shown.
    */
   private long id;
   /**
    * Holds the mode string from the intent, which is tested with indexOf for "view", "send" and
    * "complated" and is rewritten by the reply and send actions.
    */
   private String type;
   private ClipboardManager clipboardManager = null;

   /**
    * Builds recipient suggestions only for the recipient field in send mode. With an empty field
    * it lists every known name, every stored pubkey address and the subscription label. With text
    * typed it lists only the names that contain that text, followed by every pubkey address
    * unfiltered. For example, with names "alice" and "bob" and "li" typed, the menu shows "alice"
    * and then all pubkey addresses. Item ids count up from 0 in the order the items are added.
    */
   @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      switch (v.getId()) {
         case R.id.addressTo:
            if (type.indexOf("send") != -1) {
               String s = viewAddressTo.getText().toString();
               nameAddress = BMPrivateData.getNames();
               Log.d("Pechkin.ViewMessage", "menu select address " + nameAddress.length);
               int i, countMenu = 0;
               for (i = 0; i < nameAddress.length; i++) {
                  if (s.length() == 0) {
                     menu.add(0, countMenu++, 0, nameAddress[i]);
                  } else if (nameAddress[i].indexOf(s) != -1) {
                     menu.add(0, countMenu++, 0, nameAddress[i]);
                  }
               }
               for (i = 0; i < BMPrivateData.getCountPubKey(); i++) {
                  menu.add(0, countMenu++, 0, BMPrivateData.getPubkeyAddress(i));

               }
               if (s.length() == 0) {
                  menu.add(0, countMenu++, 0, getResources().getString(R.string.label_subscription));
               }

            }

      }
   }

   /**
    * Refilled from BMPrivateData.getNames each time the recipient context menu is built.
    */
   private String[] nameAddress;

   @Override public boolean onContextItemSelected(MenuItem item) {
      // The chosen title replaces the whole field, which fires the text watcher and so revalidates
      // the recipient and updates the send item.
      viewAddressTo.setText(item.getTitle());
      return false;
   }

   @Override protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_send_message);
      Intent intent = getIntent();
      Toolbar toolbar = findViewById(R.id.toolbar3);
      setSupportActionBar(toolbar);
      parent = getCurrentFocus();
      clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboardManager == null) {
         Log.d("Pechkin.ViewMessage", "clipboardManager null");
      }
      viewAddressFrom = findViewById(R.id.addresSendMessage);
      id = intent.getLongExtra("id", -1);
      // Callers must supply "type", because every mode check in this class calls indexOf on it.
      type = intent.getStringExtra("type");
      Log.d("Pechkin.ViewMessage", "type message " + type);
      viewAddressTo = findViewById(R.id.addressTo);
      // Long-pressing the recipient field opens the suggestion menu built in onCreateContextMenu.
      registerForContextMenu(viewAddressTo);

      // контроль адреса получателя
      viewAddressTo.addTextChangedListener(new TextWatcher() {

         @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         // Also runs for the setText calls later in onCreate, before the options menu exists,
         // which is why sendMessage is checked for null.
         @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("ViewMessageActivity", "validatorAddress");
            String recipient = viewAddressTo.getText().toString();
            Log.d("ViewMessageActivity", "validatorAddress  " + recipient);
            BMAddressUtils utils = new BMAddressUtils();
            // Text counts as valid if the address resolved from it (a known name or an address)
            // passes checkBMAddress, or if it is exactly the subscription label.
            if (utils.checkBMAddress(BMPrivateData.getAddress(recipient)) || getResources().getString(R.string.label_subscription).equals(recipient)) {
               viewAddressTo.setTextColor(Color.BLACK);
               if (sendMessage != null)
                  sendMessage.setVisible(true);
            } else {
               viewAddressTo.setTextColor(Color.RED);
               if (sendMessage != null)
                  sendMessage.setVisible(false);
            }
         }

         @Override public void afterTextChanged(Editable s) {
         }

      });
      viewTitle = findViewById(R.id.titleSendMessage);
      viewBody = findViewById(R.id.bodySendMessage);
      viewAddressTo.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            try {
               // The paste item shows only in send mode with something on the clipboard. A missing
               // clip, clipboard manager or menu item ends in the caught NullPointerException,
               // which leaves the item as it was.
               if (type.indexOf("send") != -1 && clipboardManager.getPrimaryClip().getItemCount() > 0) {
                  menuPaste.setVisible(true);
               } else {
                  menuPaste.setVisible(false);
               }
            } catch (NullPointerException ex) {
               Log.d("ViewMessageActivity", "error " + ex.getMessage());
            }

         }
      });
      TextView label1 = findViewById(R.id.labelToOrFrom);
      String s = intent.getStringExtra("action");
      // An optional "action" extra replaces the label beside the recipient field.
      if (s != null)
         label1.setText(s);

      // No other line in this class changes the result, so the caller receives RESULT_CANCELED.
      setResult(RESULT_CANCELED);
      Log.d("Pechkin.ViewMessage", "onCreate");
      viewBody.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            BMLog.LogD("ViewMessageActivity", "click viewBody");
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            // Tapping the body asks the input method to show the soft keyboard for it.
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
         }
      });
      if (type.indexOf("view") != -1) {
         BMMessage msg = BMPrivateData.getMessage(id);
         Log.d("ViewMessageActivity", "MESSAGE ID " + id);
         Log.d("ViewMessageActivity", "MESSAGE ADDRESS FROM " + msg.getAddressFrom() + " " + BMPrivateData.getName(msg.getAddressFrom()));
         Log.d("ViewMessageActivity", "MESSAGE ADDRESS TO " + msg.getAddressTo());
         // Both addresses are shown by name through BMPrivateData.getName. A recipient whose name
         // contains "SUBSCRIPTION" is shown as the localized subscription label instead.
         String address = BMPrivateData.getName(msg.getAddressFrom());
         viewAddressFrom.setText(address);
         address = BMPrivateData.getName(msg.getAddressTo());
         if (address.contains("SUBSCRIPTION")) {
            address = getString(R.string.label_subscription);
            viewAddressTo.setText(address);
         } else
            viewAddressTo.setText(address);
         viewTitle.setText(msg.getTitle());
         viewBody.setText(msg.getBody());
         // Making all three fields neither focusable nor clickable keeps the message read-only
         // until the send item turns this view into a reply.
         viewAddressTo.setFocusable(false);
         viewAddressTo.setClickable(false);
         viewAddressTo.setFocusableInTouchMode(false);
         viewTitle.setFocusable(false);
         viewTitle.setClickable(false);
         viewTitle.setFocusableInTouchMode(false);
         viewBody.setFocusable(false);
         viewBody.setClickable(false);
         viewBody.setFocusableInTouchMode(false);
      }
      if (type.indexOf("send") != -1) {
         // In send mode, an existing id pre-fills the form from the stored message. Otherwise a
         // blank message is started, with the sender taken from the "address" extra.
         if (id != -1) {
            BMMessage msg = BMPrivateData.getMessage(id);
            String address = BMPrivateData.getName(msg.getAddressFrom());
            viewAddressFrom.setText(address);
            address = BMPrivateData.getName(msg.getAddressTo());
            viewAddressTo.setText(address);
            viewTitle.setText(msg.getTitle());
            viewBody.setText(msg.getBody());
         } else {
            // создание нового сообщения
            viewAddressFrom.setText(intent.getStringExtra("address"));
            viewAddressTo.setText("");
            viewBody.setText("");
            viewTitle.setText("");
         }

      }
      Log.d("ViewMessageActivity", "finish create");
   }

   private MenuItem sendMessage;
   private MenuItem deletedMessage;

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      Log.d("Pechkin.ViewMessage", "onCreateOptionsMenu");
      getMenuInflater().inflate(R.menu.menu_send_receiv_message, menu);

      String s = viewAddressTo.getText().toString();
      // These items are kept in fields because the text watcher, the click listener and the send
      // action change their visibility after the menu is built.
      sendMessage = menu.findItem(R.id.sendMessageSend);
      deletedMessage = menu.findItem(R.id.deleteThisMessage);
      BMAddressUtils utils = new BMAddressUtils();
      // This first check differs from the text watcher: it accepts a valid address or a known name
      // exactly as typed, without resolving through getAddress and without accepting the
      // subscription label.
      if (utils.checkBMAddress(viewAddressTo.getText().toString()) || BMPrivateData.isName(viewAddressTo.getText().toString()))
         sendMessage.setVisible(true);
      else
         sendMessage.setVisible(false);
      viewAddressTo.setActivated(false);
      // A new message (id -1) has nothing stored to delete, so the delete item is hidden.
      if (id == -1)
         deletedMessage.setVisible(false);
      menuPaste = menu.findItem(R.id.menuItemPasteData);
      menuPaste.setVisible(false);
      return true;
   }

   @Override public void onResume() {

      super.onResume();
      Log.d("ViewMessageActivity", "onresume");
   }

   private View parent;

   @Override public void onBackPressed() {
      Log.d("ViewMessageActivity", "onBackPressed");
      // Only an unsent compose form prompts. In view mode or after sending, Back behaves normally,
      // and a form with every field empty is left without asking.
      if (type.indexOf("send") != -1) {
         if (type.indexOf("complated") == -1) {
            // Joining the three fields tests all of them for emptiness in one length check, so any
            // character in any field triggers the draft prompt.
            String s = viewAddressTo.getText().toString() + viewBody.getText().toString() + viewTitle.getText().toString();
            if (s.length() == 0)
               super.onBackPressed();
            else {
               AlertDialog.Builder builder = new AlertDialog.Builder(ViewMessageActivity.this);
               builder.setMessage("saved  this message in draft?");
               builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                     // The names in the fields are resolved to addresses. If the recipient is
                     // still not a valid address, getAddress is applied once more to the result.
                     String address_from = BMPrivateData.getAddress(viewAddressFrom.getText().toString());
                     String address_to = BMPrivateData.getAddress(viewAddressTo.getText().toString());
                     BMAddressUtils utils = new BMAddressUtils();
                     if (!utils.checkBMAddress(address_to)) address_to = BMPrivateData.getAddress(address_to);
                     BMMessage msg = new BMMessage(address_from, address_to
                           , "Subject:" + viewTitle.getText().toString() + "\n" + "Body:" + viewBody.getText().toString() + "\n");
                     Log.d("ViewMessageActivity", "create message " + address_from + " " + address_to);
                     // The stored time is in seconds and set 172800 seconds (48 hours) after now,
                     // the same offset the send action uses. Drafts are added with code 1200, and
                     // sent messages use 1105.
                     msg.time = System.currentTimeMillis() / 1000 + 172800;
                     BMPrivateData.addMessage(msg, 1200);
                     try {
                        Thread.sleep(750);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                     finish();
                  }
               });
               builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                     // Choosing cancel in the draft prompt discards the text and closes the
                     // screen.
                     finish();
                  }
               });
               AlertDialog dialog = builder.create();
               dialog.show();
            }
         } else {
            super.onBackPressed();
         }
      } else
         super.onBackPressed();
   }

   private MenuItem menuPaste = null;

   @Override public boolean onOptionsItemSelected(final MenuItem item) {
      // This local id is the menu item id and shadows the message id field, which is why this.id
      // is used below.
      int id = item.getItemId();
      if (id == R.id.sendMessagereturnHome) {
         onBackPressed();
      }
      if (id == R.id.deleteThisMessage) {
         // deleteMessages takes an array, so the single message id is wrapped in a one-element
         // array that the dialog callback can capture.
         final long[] m = new long[1];
         m[0] = this.id;
         AlertDialog.Builder builder = new AlertDialog.Builder(ViewMessageActivity.this);
         builder.setMessage(getResources().getString(R.string.label_delete_message));
         builder.setPositiveButton(R.string.deleting, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
               BMPrivateData.deleteMessages(m);
               try {
                  Thread.sleep(750);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               finish();
            }
         });
         builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog and keeps the message open.
            @Override public void onClick(DialogInterface dialog, int which) {
            }
         });
         AlertDialog dialog = builder.create();
         dialog.show();
      }
      if (id == R.id.menuItemPasteData) {
         // The focused view decides which field gets the paste. The first clip item, coerced to
         // text (nothing when the clipboard is empty), is inserted at that field's selection end.
         View selectView = getCurrentFocus();
         if (selectView != null) {
            switch (selectView.getId()) {
               case R.id.addressTo:
                  ClipData clipData = clipboardManager.getPrimaryClip();
                  String text = clipData == null ? "" : clipData.getItemAt(0).coerceToText(this).toString();
                  viewAddressTo.getText().insert(viewAddressTo.getSelectionEnd(), text);
                  break;
               case R.id.titleSendMessage:
                  clipData = clipboardManager.getPrimaryClip();
                  text = clipData == null ? "" : clipData.getItemAt(0).coerceToText(this).toString();
                  viewTitle.getText().insert(viewTitle.getSelectionEnd(), text);
                  break;
               case R.id.bodySendMessage:
                  clipData = clipboardManager.getPrimaryClip();
                  text = clipData == null ? "" : clipData.getItemAt(0).coerceToText(this).toString();
                  viewBody.getText().insert(viewBody.getSelectionEnd(), text);
                  break;
            }
         }
      }
      if (id == R.id.sendMessageSend) {
         // In view mode the send item starts a reply instead of sending. The fields are unlocked,
         // sender and recipient swap, the title gains "Re: " and a separator line is placed above
         // the quoted body.
         if (type.indexOf("view") != -1) {
            Log.d("Pechkin", "ViewMessageActivity resend message ");
            viewAddressTo.setFocusable(true);
            viewAddressTo.setClickable(true);
            viewAddressTo.setFocusableInTouchMode(true);
            viewTitle.setFocusable(true);
            viewTitle.setClickable(true);
            viewTitle.setFocusableInTouchMode(true);
            viewBody.setFocusable(true);
            viewBody.setClickable(true);
            viewBody.setFocusableInTouchMode(true);

            String t = viewAddressTo.getText().toString();
            viewAddressTo.setText(viewAddressFrom.getText().toString());
            viewAddressFrom.setText(t);
            viewTitle.setText("Re: " + viewTitle.getText().toString());
            String m = "-----------------------------------------------------\n";
            viewBody.setText(m + viewBody.getText().toString());
            // Resetting type to "send" makes later taps on the send item open the send dialog and
            // makes Back offer a draft. Returning false skips the superclass handler.
            type = "send";
            return false;
         } else if (type.indexOf("send") != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ViewMessageActivity.this);
            builder.setMessage("sended this message?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               @Override public void onClick(DialogInterface dialog, int which) {
                  String address_from = BMPrivateData.getAddress(viewAddressFrom.getText().toString());
                  String address_to = BMPrivateData.getAddress(viewAddressTo.getText().toString());
                  // The localized subscription label is stored as the literal recipient
                  // "SUBSCRIPTION", the marker that view mode maps back to the label.
                  if (getResources().getString(R.string.label_subscription).equals(viewAddressTo.getText().toString()))
                     address_to = "SUBSCRIPTION";
                  String subject = viewTitle.getText().toString();
                  // An empty subject or body is replaced by a single space before both are packed
                  // into the "Subject:...\nBody:...\n" text.
                  if (subject.length() == 0) subject = " ";
                  String body = viewBody.getText().toString();
                  if (body.length() == 0) body = " ";
                  BMMessage msg = new BMMessage(address_from, address_to, "Subject:" + subject + "\n" + "Body:" + body + "\n");
                  msg.time = System.currentTimeMillis() / 1000 + 172800;
                  BMPrivateData.addMessage(msg, 1105);
                  // Appending " complated" makes onBackPressed skip the draft prompt for this
                  // message.
                  type = type + " complated";
                  try {
                     Thread.sleep(750);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
                  finish();
               }
            });
            builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
               @Override public void onClick(DialogInterface dialog, int which) {

               }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
         }
      }
      return super.onOptionsItemSelected(item);
   }
}
