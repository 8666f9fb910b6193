package com.quanolin.form;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A text field that keeps the shape of a mask such as "#.#" or "(000)000-0000": what is typed fills
 * the mask's placeholder slots in order, the mask's other characters stay, and unfilled slots show the
 * placeholder.
 */
public class MaskedEditText extends EditText implements TextWatcher {
	String mask;
	private final char placeholder;
	OnFocusChangeListener externalFocusListener;
	boolean ignoreSelection = false;
	private boolean editing = false;

	public MaskedEditText(Context context, String mask, char placeholder) {
		super(context);
		this.mask = mask == null ? "" : mask;
		this.placeholder = placeholder;
		super.setOnFocusChangeListener(new MaskedEditTextFocusListener(this));
		setOnEditorActionListener(new MaskedEditTextEditorListener(this));
		addTextChangedListener(this);
		setText("");
	}

	/** Focus listeners set from outside run before the cursor is placed. */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		externalFocusListener = listener;
	}

	/** The typed characters, without the mask's own characters and the placeholders. */
	private String typed() {
		StringBuilder typed = new StringBuilder();
		String text = getText().toString();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != placeholder && mask.indexOf(c) < 0)
				typed.append(c);
		}
		return typed.toString();
	}

	boolean hasText() {
		return typed().length() > 0;
	}

	/** Where the next typed character goes: the first unfilled slot, or the end. */
	int firstEmptyPosition() {
		int i = getText().toString().indexOf(placeholder);
		return i < 0 ? getText().length() : i;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (editing || mask.length() == 0)
			return;
		editing = true;
		String typed = typed();
		StringBuilder shaped = new StringBuilder();
		int next = 0;
		for (int i = 0; i < mask.length(); i++) {
			char m = mask.charAt(i);
			shaped.append(m != placeholder ? m : next < typed.length() ? typed.charAt(next++) : placeholder);
		}
		s.replace(0, s.length(), shaped);
		ignoreSelection = true;
		setSelection(firstEmptyPosition());
		ignoreSelection = false;
		editing = false;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (!ignoreSelection && mask != null && mask.length() > 0 && selStart > firstEmptyPosition()) {
			ignoreSelection = true;
			setSelection(firstEmptyPosition());
			ignoreSelection = false;
		}
	}
}
