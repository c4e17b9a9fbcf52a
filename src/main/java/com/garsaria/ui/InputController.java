/*
 * Keeps a calculator's typed input as a list of lines of Element objects, each line holding an
 * expression, optionally an "=" element and the result's characters, and mirrors every change into
 * a CalculatorEditText as colored HTML spans. Key presses arrive through onInput, which expands
 * compound keys and may first copy in the previous line's result, then calls insert or delete.
 * Both edit the model at mCursorIndex and the text at the EditText's selection, so the two must
 * stay in step. Taps reach onGetCursorPosition, which snaps them to element boundaries and resets
 * mLineIndex and mCursorIndex, while setResult appends an answer and moves on, and save and load
 * keep all lines in SharedPreferences.
 */
package com.garsaria.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;

import com.garsaria.base.Element;
import com.garsaria.math.MathProcessor;
import com.garsaria.math.datatype.Number;
import com.garsaria.ui.theme.EditTextTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InputController implements CalculatorEditText.OnGetCursorPositionListener{

	private String TAG = "InputController";
	
	
	private static final String SP_NAME = "inputController";
	
	/**
	 * One entry per text line; never empty, since reset leaves one Line and delete only drops a
	 * line while another remains.
	 */
	private List<Line> mLines = new ArrayList<InputController.Line>();
	
	private CalculatorEditText mEditText;
	
	/**
	 * mCursorIndex is the index, in the current line, of the element just left of the cursor; -1
	 * puts the cursor before the line's first element.
	 */
	private int mLineIndex = 0;
	private int mCursorIndex = -1;
	private EditTextTheme mDefaultTheme = new EditTextTheme();
	
	/**
	 * Set when the emptied first line was dropped; the line that moved up still starts with its
	 * line-break element, which the next delete removes before its normal step.
	 */
	private boolean mNeedRemoveFirstLineEnter = false;
	
	public InputController(CalculatorEditText editText) {
		mEditText = editText;
		mEditText.setOnGetCursorPositionListener(this);
		
		
		reset();
	}
	
	public void onInput(Element e){
		
		// On a line past the first, an operator needing a left operand typed with nothing before
		// the cursor first copies the previous line's result, e.g. pressing "+" on a new line
		// after "=5" gives "5+".
		if(needAddLastResult(e) && mLineIndex > 0){
			List<Element> r = mLines.get(mLineIndex - 1).getResult();
			insert(r);
		}
		
		String type = e.type;
		String value = e.value.toString();
		
		
		
		if(type.equals("ins")){
			if(value.equals("-")){
				// Typing "-" right after "^" opens a bracket first, so 2^-3 is entered as 2^(-3).
				if(isPowMinus()){
					insert("ins", "(");
				}
				insert("ins", "-");
				
			}else if(value.equals("^-1")){
				insert("ins", "^");
				insert("ins", "(");
				insert("ins", "-");
				insert("char", "1");
				insert("ins", ")");
				
			}else if(value.equals("^2")){
				insert("ins", "^");
				insert("char", "2");
			
			}else if(value.equals("^3")){
				insert("ins", "^");
				insert("char", "3");
				
			}else if(value.equals("C")){
				
				// The C and P keys come with their opening bracket.
				insert("ins", "C");
				insert("ins", "(");

			}else if(value.equals("P")){
				insert("ins", "P");
				insert("ins", "(");
				
			}else if(value.equals("10^")){
				insert("char", "1");
				insert("char", "0");
				insert("ins", "^");
			}else{
				insert(type, value);
			}
			
		}else if(type.equals("op")){
			// Any other "op" value is ignored.
			if(value.equals("del")){
				delete();
			}else if(value.equals("clear")){
				reset();
			}
			
		}else{
			insert(type, value);
		}
		
	}
	
	private boolean isPowMinus(){
		boolean result = false;
		
		// getExpAt gives null when the cursor lies at or past "=", which counts as no "^".
		if(mCursorIndex != -1 && mLineIndex != -1){
			Element e = mLines.get(mLineIndex).getExpAt(mCursorIndex);
			if(e == null){
				result = false;
			}else if(e.type.equals("ins") && e.value.equals("^")){
				result = true;
			}
		}
		
		return result;
	}
	
	
	
	private boolean needAddLastResult(Element e){
		
		boolean result = false;
		
		if(isExpEmptyBeforeCursor() && mLineIndex != 0){
			if(e.type.equals("ins")){
				// An instruction with argL_num above zero takes a left argument, as do the ^2, ^3
				// and ^-1 keys, which all start with "^".
				MathProcessor.Instruction ins = MathProcessor.getMathProcessor().getIns(e.value.toString());
				if(ins != null && ins.argL_num > 0){
					result = true;
				}else if(e.value.equals("^2") || e.value.equals("^3") || e.value.equals("^-1")){
					result = true;
				}
			}
			
		}
		
		return result;
	}
	
	public boolean isEmpty(){
		boolean result = true;
		
		for(Line line : mLines){
			if(!line.isEmpty()){
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	public int size(){
		int s = 0;
		
		for(Line line : mLines){
			s += line.size();
		}
		
		return s;
	}
	
	public void insert(String type, String value){
		
		insert(new Element(type, value));
		
	}
	
	public void insert(Element e){
		
		
		// The cursor index advances first so the element lands just right of the old cursor
		// element; the text goes in at the selection start, which must already sit at the matching
		// text position.
		mCursorIndex++;
		mLines.get(mLineIndex).add(mCursorIndex, e);
		
		int index = mEditText.getSelectionStart();
		mEditText.getText().insert(index, getElementSpanned(e));
		
	}
	
	public void insert(Collection<Element> c){
		if(c != null){
            for(Element e : c){
            	insert(e);
            }
		}
	}
	
	/**
	 * Removes the element left of the cursor from the line and its display length of text before
	 * the selection; with the cursor at -1 only a pending leading line break is removed.
	 */
	public void delete(){
		
		if(mNeedRemoveFirstLineEnter){
			mNeedRemoveFirstLineEnter = false;
			
			Element enter = mLines.get(0).remove(0);
			
			mEditText.getText().delete(0, enter.getDisplayTextLength());

		}
		
		if(mCursorIndex != -1){
			Element e = mLines.get(mLineIndex).remove(mCursorIndex);
			
			
			
			mCursorIndex--;
			// Deleting the first element of a line past the first joins what is left of it onto
			// the line above, with the cursor on the last element that line had before the join.
			if(mCursorIndex == -1){
				if(mLineIndex > 0){
                     Line line = mLines.remove(mLineIndex);
                     mLineIndex--;
                     Line up = mLines.get(mLineIndex);
                     for(int i = 0; i < line.size(); i++){
                    	 Element te = line.get(i);
                    	 up.add(te);
                     }
                     // Example: up held 4 elements and 2 were moved, so it now holds 6 and the
                     // cursor goes to index 3.
                     mCursorIndex = mLines.get(mLineIndex).size() - line.size() - 1;
				}else if(mLineIndex == 0 && mLines.get(mLineIndex).isEmpty() && mLines.size() > 1){
					mLines.remove(0);
                    mNeedRemoveFirstLineEnter = true;
					
				}
				
			}
			
			
			
			// The merge above changes only the model, so the text still loses just the removed
			// element's characters ending at the selection.
			int index = mEditText.getSelectionStart();
			mEditText.getText().delete(index-e.getDisplayTextLength(), index);
		}
	}
	
	public void setResult(Number r){
		setResult(r, true);
	}
	
	public void setResult(Number r, boolean toNextLine){
		List<Element> es = Element.getChars(r.toString());
		// Clearing removes any earlier "=" and result and leaves the cursor at the expression's
		// end, so the new "=" and digits are inserted there.
		clearResult();
		mLines.get(mLineIndex).Ans = r;
		
		insert(Element.getEQ());	
		insert(es);
		
		if(toNextLine){
			// When the next line is empty the cursor moves into it and one text position forward,
			// past its line break, instead of adding a line.
			if(mLineIndex < mLines.size() - 1 && mLines.get(mLineIndex + 1).isExpEmpty()){
				mLineIndex++;
				mCursorIndex = 0;
				
				int cursorStart = mEditText.getSelectionStart();
				cursorStart++;
				Selection.setSelection(mEditText.getText(), cursorStart);
				
			}else{
				addNewLine();
			}
		}
	}
	
	public void clearResult(){
		Line line = mLines.get(mLineIndex);
		line.Ans = null;
				
		
		// The line's starting text offset is the selection start minus the display lengths up to
		// the cursor; e.g. "1","+","2","=","3" of one character each, cursor 1 and selection 10
		// give offset 8, and text 11 to 13 is deleted.
		int cursorAheadLen = 0;
		for(int i = 0; i <= mCursorIndex; i++){
			cursorAheadLen += line.get(i).getDisplayTextLength();
		}
		
		int offset = mEditText.getSelectionStart() - cursorAheadLen;
		int start = offset + Element.getTextLength(line.getExp());
		int end = offset + Element.getTextLength(line.lineElements);
		mEditText.getText().delete(start, end);
		
		
		Selection.setSelection(mEditText.getText(), start);
		
		line.clearElementAfterExp();
		// The cursor lands on the last expression element, or -1 if the expression is empty.
		mCursorIndex = line.getExp().size() - 1;
		
	}
	
	/**
	 * Every line made here starts with the line-break element, shown as a newline in the text.
	 */
	private void addNewLine(){
		mLineIndex++;
		mCursorIndex = -1;
		mLines.add(mLineIndex, new Line());
		
		insert(Element.getEnter());
	}
	
	public void reset(){
		mEditText.setText("");
		
		mLines = new ArrayList<InputController.Line>();
		
		mLines.add(new Line());
		mLineIndex = 0;
		mCursorIndex = -1;
		mNeedRemoveFirstLineEnter = false;
		
	}
	
	private Spanned getElementSpanned(Element e){
		Spanned spanned = null;
		
		// Line breaks become <br>; other elements take their theme color with the alpha byte
		// masked off, e.g. 0xFF336699 gives "#336699".
		if(e.type.equals("\n")){
			spanned = Html.fromHtml("<br>");
		}else{
			int color = (mDefaultTheme.getElementColor(e) & 0x00ffffff);
			String hex = "#" + Integer.toHexString(color);
			String html = "<font color=" + hex + ">" + e.getDisplayText() + "</font>";
			
			spanned = Html.fromHtml(html);
		}
		
		return spanned;
	}
	
	@Override
	public void onGetCursorPosition(int position) {
		
		// ret receives the line, element index and snapped text position.
		int[] ret = new int[3];
		AdjustCursorPosition(position, ret);
		
		mLineIndex = ret[0];
		mCursorIndex = ret[1];
		
		Selection.setSelection(mEditText.getText(), ret[2]);
		
	}
	
	// Snaps a raw text position to the nearest element boundary; ret = {line, element index, text position}
	private void AdjustCursorPosition(int orgPosition, int[] ret){
		int total = 0;
		int index = -1;
		int elen = 0;
		
		int l = 0;
		
		// Sums display lengths over all elements in order until the sum reaches the raw position,
		// so total ends at the element containing or ending at it.
		top:for(;l < mLines.size(); l++){
			Line line = mLines.get(l);
			for(index = 0; index < line.size(); index++){
				Element e = line.get(index);
				
				elen = e.getDisplayTextLength();
				
				total += elen;
				if(total >= orgPosition){
					break top;
				}
			}
			
		}
		
		// A position past the end leaves l one beyond the last line and index at that line's size,
		// so both are clamped to the last element.
		ret[0] = Math.min(l, mLines.size() - 1);
		
		// A position in the first half of the element moves the cursor before it: lengths 1 and 3
		// with position 2 give total 4, over by 2, more than 3/2, so index 0 at text 1; position 3
		// keeps index 1 at text 4.
		if(total - orgPosition > elen/2){
			index--;
			total -= elen;
		}
		
		ret[1] = Math.min(index, mLines.get(ret[0]).size() - 1);
		ret[2] = Math.max(total, 0);
		
		
		
	}
	
	public List<Element> getCurrentLineExp(){
		
	    // Works on a copy, so removing the leading line break leaves the line unchanged.
	    List<Element> exp = new ArrayList<Element>(mLines.get(mLineIndex).getExp());
	    
	    if(exp.size() > 0 && exp.get(0).type.equals("\n")){
	    	exp.remove(0);
	    }
		return exp;
	}
	
	public List<Element> getCurrentLineResult(){
		Line current = mLines.get(mLineIndex);
		return current.getResult();
	}
	
	public Number getCurrentLineAns(){
		return mLines.get(mLineIndex).Ans;
	}
	
	public boolean isCurrentLineExpEmpty(){
		
		List<Element> exp = mLines.get(mLineIndex).getExp();
		if(exp.size() == 0){
			return true;
		}else if(exp.size() == 1 && exp.get(0).type.equals("\n")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * True when the cursor is at -1, the expression is empty, or the element left of the cursor is
	 * the line break; false once the cursor is on "=" or after it.
	 */
	public boolean isExpEmptyBeforeCursor(){
		boolean result = true;
		
		Line line = mLines.get(mLineIndex);
		
		if(mCursorIndex >=  line.getExp().size()){
			result = false;
		
		}else if(mCursorIndex != -1 && line.getExp().size() != 0){
			result = line.getExpAt(mCursorIndex).type.equals("\n");
		}
		
		return result;
	}
	
	public CalculatorEditText getEditText(){
		return mEditText;
	}
	
	public void setTheme(EditTextTheme theme){
		mDefaultTheme = theme;
		
		// The numeric selection still fits after rebuilding, since only colors change and each
		// element keeps its display text.
		int cursorIndex = mEditText.getSelectionStart();

		
		mEditText.setText("");
		
		for(Line line : mLines){
			for( int i = 0; i < line.size(); i++){
				Element e = line.get(i);
				mEditText.append(getElementSpanned(e));
			}
		}

		Selection.setSelection(mEditText.getText(), cursorIndex);
	}
	
	/**
	 * Writes each element's tag string separated by spaces and lines separated by ';', e.g. two
	 * lines give "a b;c d", with trailing separators trimmed; commit writes synchronously.
	 */
	public void save(Context context, String name){
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sp.edit();

		StringBuilder sb = new StringBuilder();
		
		for(Line line : mLines){
             int i = 0;
			for(; i < line.size(); i++){
			  Element e = line.get(i);
			  sb.append(Element.getTagString(e));
			  sb.append(' ');
			}
			
			if(i > 0){
				sb.deleteCharAt(sb.length()-1);
			}
			
			sb.append(';');
		}

		if(sb.length() > 0){
			sb.deleteCharAt(sb.length()-1);
		}
		
		editor.putString(name, sb.toString());
		editor.commit();
	}
	
	/**
	 * Inserts at the current cursor without resetting and skips tags that
	 * Element.getElementFromTag turns into null; each new Line here gets no line-break element of
	 * its own, since save wrote every element a line held.
	 */
	public void load(Context context, String name){

		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);	
		String data = sp.getString(name, null);
		
		if(data == null || data.length() == 0) return;
		
		
		String[] lines = data.split(";");
		
		for(int i = 0; i < lines.length; i++){
			String es[] = lines[i].split(" ");
			
			for(String etag : es){
		       Element e = Element.getElementFromTag(etag);
		       if(e != null){
		    	   insert(e);
		       }
			}
			
			if(i < lines.length - 1){
				mLineIndex ++;
				mCursorIndex = -1;
				mLines.add(mLineIndex, new Line());
				
			}
		}
		
	}
	
	
	/**
	 * Holds one line's elements, with mEqIndex at the "=" element or -1; elements before it are
	 * the expression and those after it the result, and getExp and getResult treat "=" at index 0
	 * like none.
	 */
	public static class Line{
		/**
		 * Number computed for this line, cleared to null by InputController.clearResult.
		 */
		public Number Ans;
		
		private List<Element> lineElements = new ArrayList<Element>();
		private int mEqIndex = -1;
		
		public void setResult(List<Element> r){
			clearResult();
			lineElements.addAll(mEqIndex+1, r);
		}
		
		public void clearResult(){
			int start;
			if(mEqIndex > 0){
				start =mEqIndex + 1;
			}else{
				start = size();
			}
			
			// Removing at i and stepping i back deletes every element from start to the end.
			for(int i = start; i < size(); i++){
				lineElements.remove(i);
				i--;
			}
			
		}
		
		/**
		 * Unlike clearResult, this also drops the "=" itself and resets mEqIndex.
		 */
		public void clearElementAfterExp(){
			int start;
			if(mEqIndex > 0){
				start = mEqIndex;
			}else{
				start = size();
			}
			
			for(int i = start; i < size(); i++){
				lineElements.remove(i);
				i--;
			}
			
			mEqIndex = -1;
		}
		
		/**
		 * Null for indexes at or past "=" lets callers tell a cursor in the result part.
		 */
		public Element getExpAt(int i){
			if(mEqIndex != -1 && i >= mEqIndex){
				return null;
			}else{
				return lineElements.get(i);
			}
		}
		
		public Element get(int index){
			return lineElements.get(index);
		}
		
		/**
		 * While no "=" is known each add rescans, so adding "=" records it; otherwise an insert at
		 * or before "=" shifts it one right.
		 */
		public void add(int index, Element e){
			lineElements.add(index, e);
			
			
			if(mEqIndex == -1){
				mEqIndex = indexOfEq();
				
			}else{
				if(index <= mEqIndex){
					mEqIndex++;
				}
			}
		}
		
		private int indexOfEq(){
			for(int i = 0; i < size(); i++){
				if(lineElements.get(i).type.equals("=")){
					return i;
				}
			}
			return -1;
		}
		
		public void add(Element e){
			add(size(), e);
		}
		
		/**
		 * mEqIndex is adjusted before removing; if the removed element was "=", a rescan finds any
		 * other "=" or leaves -1.
		 */
		public Element remove(int index){
			if(index == mEqIndex){
				mEqIndex = -1;
			}else if(index < mEqIndex){
				mEqIndex--;
			}
			
			
			Element e = lineElements.remove(index);
			if(e.type.equals("=")){
				mEqIndex = indexOfEq();
			}
			
			return e;
            
		}
		
		public boolean isEmpty(){
			return lineElements.size() == 0;
		}
		
		/**
		 * A line holding only its line-break element counts as empty.
		 */
		public boolean isExpEmpty(){
			
			if(isEmpty()){
				return true;
			}else if(lineElements.size() == 1 && lineElements.get(0).type.equals("\n")){
				return true;
			}else{
				return false;
			}
		}
		
		public void clear(){
			lineElements.clear();
		}
		
		public int size(){
			return lineElements.size();
		}
		
		public List<Element> getExp(){
			List<Element> exps = new ArrayList<Element>();
			int size = 0;
			if(mEqIndex > 0){
				size = mEqIndex;
			}else{
				size = size();
			}
			
			for(int i = 0; i < size; i++){
				exps.add(lineElements.get(i));
			}
			
			return exps;
		}
		
		public List<Element> getResult(){
			List<Element> result = new ArrayList<Element>();
			int start = 0;
			
			if(mEqIndex > 0){
				start = mEqIndex + 1;
			}else{
				start = size();
			}
			
			for(int i = start; i < size(); i++){
				result.add(lineElements.get(i));
			}
			
			return result;
		}
	}
	
	
	
	
}
