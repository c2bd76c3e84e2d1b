/*
 * Edits the custom title of a saved favorite in a dialog. The constructor keeps the item and a
 * listener in fields and also stores the item as JSON in the arguments. If the dialog is
 * re-created with neither, onCreateView restores the item from that JSON and uses a fallback
 * listener that writes straight to preferences. The Rename button stays disabled until the text is
 * edited. A click trims the text into customTitle, hands the item to the listener and dismisses.
 */
package com.dorlavex.core.f.fav;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.SharedPreferenceHelper;

public class RenameFavoriteDialogFragment extends DialogFragment implements TagListener {

    /**
     * Used by FavoritesFragment as the fragment-manager tag and returned from onGetTag.
     */
    public static final String TAG = RenameFavoriteDialogFragment.class.getName();

    private OnRenameFavoriteListener onRenameFavoriteListener;

    private SavedItem mSavedItem;

    private EditText mEditText;
    private AppCompatButton mRenameButton;
    private AppCompatButton mCancelButton;


    /**
     * The framework re-creates the dialog through this constructor, leaving both fields null until
     * onCreateView.
     */
    public RenameFavoriteDialogFragment() {
    }

    /**
     * The item and listener are held in fields; the item also goes into the arguments, so a dialog
     * re-created through the no-arg constructor still has it.
     */
    public RenameFavoriteDialogFragment(SavedItem savedItem, OnRenameFavoriteListener onRenameFavoriteListener) {
        this.onRenameFavoriteListener = onRenameFavoriteListener;
        this.mSavedItem = savedItem;
        Bundle args = new Bundle();
        // This key must match the one read in onCreateView.
        args.putString("saved item object", savedItem.toJson());
        setArguments(args);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the platform's light Material alert-dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // A re-created dialog has neither the item nor the listener: the item comes from the
        // arguments, and the new title is stored here.
        if (extras != null && mSavedItem == null) {
            onRenameFavoriteListener = new OnRenameFavoriteListener() {
                @Override
                public void onRename(SavedItem savedItem) {
                    // The fallback stores the item directly, since the fragment that opened the
                    // dialog is not reachable here.
                    SharedPreferenceHelper.putFavorites(getContext(), savedItem);
                }
            };
            // A non-empty JSON string under this key gives the item.
            String string = extras.getString("saved item object", "");
            if (!string.equals("")) {
                mSavedItem = SavedItem.fromJson(string);
            }
        }
        View view = inflater.inflate(R.layout.favorite_rename_dialog_layout, container, false);
        mEditText = (EditText) view.findViewById(R.id.favorite_rename_edittext);
        mRenameButton = (AppCompatButton) view.findViewById(R.id.favorite_rename_button);
        mCancelButton = (AppCompatButton) view.findViewById(R.id.favorite_cancel_button);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Any change, even one that restores the original text, enables the button.
        mRenameButton.setEnabled(false);
        // Starts from the current custom title.
        mEditText.setText(mSavedItem.customTitle);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mRenameButton.setEnabled(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        mRenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so "  Home " is saved as "Home"; an empty title is not rejected.
                mSavedItem.customTitle = mEditText.getText().toString().trim();
                onRenameFavoriteListener.onRename(mSavedItem);
                dismiss();
            }
        });
        // Puts the cursor at the end of the text.
        mEditText.setSelection(mEditText.getText().length());
        // The soft keyboard is asked for only if the field actually took focus.
        if (mEditText.requestFocus(View.FOCUS_RIGHT)) {
            // show keyboard when dialog opens
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return view;
    }

    /**
     * Receives the renamed item; FavoritesFragment passes one that routes through saveToRepo.
     */
    public interface OnRenameFavoriteListener {
        void onRename(SavedItem savedItem);
    }

    @Override
    public String onGetTag(){
        return TAG;
    }


}
