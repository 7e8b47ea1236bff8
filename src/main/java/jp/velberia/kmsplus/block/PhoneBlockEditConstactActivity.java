/*
 * Edits one entry of the block contact store, chosen by the "id" extra. loadContact fills the
 * number, name and block mode fields from the stored BlockEntry, and closes the screen when no
 * entry exists for that id. The number field is filtered as the user types, and the mode is picked
 * from a dialog. saveContact writes the fields back from the save button and again in onPause, so
 * leaving the screen also saves, and back is refused while both fields are empty.
 */
package jp.velberia.kmsplus.block;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;

public class PhoneBlockEditConstactActivity extends BaseActivity {
    private BlockEntry contact;
    String originalPhone;
    String originalName;
    /**
     * Removes every character that is not a digit, '+' or '-'. Example: "(03) 1234-5678" becomes
     * "031234-5678".
     */
    public static String filterPhoneNumber(String number){
        String str = "[^\\d\\+\\-]";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(number);
        number = m.replaceAll("");
        return number;

    }

    private void loadContact() {
        Intent intent = this.getIntent();
        // -1 is the fallback when no id was passed; an id with no stored entry gives null, and the
        // screen finishes below.
        long id = intent.getLongExtra("id", -1);
        contact = BlockContactStore.getInstance(this).getContact(id);
        EditText edit = (EditText) findViewById(R.id.phone_block_edit_phonenum);
        if(contact!=null){
        edit.setText(contact.number);
        }else{
            edit.setText("");
            finish();
            return;
        }
        // The loaded values are kept so that saveContact can restore a field the user cleared.
        originalPhone = contact.number;
        edit.addTextChangedListener(new TextWatcher()
        {   public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = edit.getText().toString().trim();
                String filterNumber = "";
                try{
                    filterNumber = filterPhoneNumber(str);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Replaces the text only when filtering changed it. setText fires this watcher
                // again, but on that pass the text is already filtered, so it stops after one
                // extra round.
                if(!str.equals(filterNumber))
                {
                    edit.setText(filterNumber);
                }
                // Keeps the cursor at the end of the text, including after a replacement by
                // setText.
                edit.setSelection(edit.length());
                String number = edit.getText().toString();
                int origSize = number.length();

            }
        });

        EditText nameEdit = (EditText) findViewById(R.id.phone_block_edit_name);
        if(contact!=null){
        nameEdit.setText(contact.name);
        }else
        {
            nameEdit.setText("");
        }
        originalName = contact.name;
        findViewById(R.id.phone_block_edit_save_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                saveContact();
                showToast(R.string.phone_block_edit_save_succeed);
            }

        });
        EditText modeEdit = (EditText) findViewById(R.id.phone_block_edit_block_mode);
        // A null key listener stops typing in this field; the mode changes only through the
        // dialog, which opens on focus or click.
        modeEdit.setKeyListener(null);
        modeEdit.setText(BlockPreferences.getBlockModeName(this, contact.blockMode));
        modeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showModeDialog();
                }
            }
        });
        modeEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showModeDialog();
            }
        });
        // The mode row is shown only for entries whose state is 1, and only in the standard
        // edition.
        if (!isBlockModeEditable() || !AppConfig.isStandardEdition()) {
            findViewById(R.id.phone_block_edit_block_mode_set).setVisibility(View.GONE);
        }
    }

    private boolean isBlockModeEditable() {
        return 1 == contact.state;
    }

    /**
     * Shows a toast and returns true when both fields are blank after trimming, so a field holding
     * only spaces counts as blank.
     */
    private boolean isInputEmpty() {
        String name = ((EditText) findViewById(R.id.phone_block_edit_name))
                .getText().toString().trim();
        String phoneNum = ((EditText) findViewById(R.id.phone_block_edit_phonenum))
                .getText().toString().trim();
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(phoneNum)) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    this.getString(R.string.phone_block_edit_constact_empty), Toast.LENGTH_LONG);
            toast.show();
            return true;
        }
        return false;
    }
    private void saveContact() {
        EditText phoneText = (EditText)findViewById(R.id.phone_block_edit_phonenum);
        contact.number = phoneText.getText().toString().trim();
        // A cleared field falls back to the value read in loadContact.
        if (TextUtils.isEmpty(contact.number)) {
            contact.number = originalPhone;
        }
        EditText nameText = (EditText)findViewById(R.id.phone_block_edit_name);
        contact.name = nameText.getText().toString().trim();
        if (TextUtils.isEmpty(contact.name)) {
            contact.name = originalName;
        }

        // A block mode picked in the dialog reaches the store only through this update.
        BlockContactStore.getInstance(this).updateContact(contact);
    }
    private void refreshModeText(){
        EditText edit = (EditText) findViewById(R.id.phone_block_edit_block_mode);
        edit.setText(BlockPreferences.getBlockModeName(this, contact.blockMode));
    }

    protected void showModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(
                getResources().getStringArray(R.array.phone_block_mode),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in R.array.phone_block_mode and becomes the
                        // block mode; until the next save it only changes the entry in memory.
                        contact.blockMode = which;
                        refreshModeText();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTitleRes(R.string.phone_block_edit_constact);
        inflateContent(R.layout.activity_phone_block_edit_constact);
        setBackClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            // The header back button closes the screen only when at least one field has text.
            if(!isInputEmpty()) {
                PhoneBlockEditConstactActivity.this.finish();
            }
            }

        });
        super.onCreate(savedInstanceState);
        loadContact();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isInputEmpty()) {
                // Returning false without calling super leaves the back key unhandled by the
                // activity, so the screen stays open while both fields are empty.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Saving here means any way of leaving the screen, including the back key, stores the
        // current fields.
        saveContact();
        super.onPause();
    }
}
