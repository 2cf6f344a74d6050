/*
 * Caps an EditText at maxLen characters: after each change it cuts any excess from the end, moves
 * the cursor to the end and shows a toast with the limit.
 */
package com.priteza.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 限制输入框的最大字数，超出部分截掉并提示
 */
public class EtMaxLengthWatcher implements TextWatcher {
	private Context context;
	private int maxLen;
	private EditText editText;

	public EtMaxLengthWatcher(Context context, int maxLen, EditText editText) {
		this.context = context;
		this.maxLen = maxLen;
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > maxLen) {
			// Deleting from the Editable fires afterTextChanged again, but the text is then within
			// the limit, so the nested call does nothing.
			s.delete(maxLen, s.length());
			editText.setSelection(s.length());
			Toast.makeText(context, "最多只能输入" + maxLen + "个字", Toast.LENGTH_SHORT).show();
		}
	}
}
