/*
 * Wraps an EditText and a right-hand icon in one inflated layout, and reshapes typed text
 * according to a mode read from the inputType XML attribute. The constructor reads the length
 * limit, the mode and the hint, then attaches a TextWatcher whose afterTextChanged trims or
 * formats text for that mode and shows the icon once text exists. In password mode the icon
 * toggles masking; in every other mode it clears the field. Callers read the value through
 * getText, which removes the spaces added while formatting mobile numbers.
 */
package com.dorranix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorranix.R;

public class CustomeEditer extends LinearLayout implements View.OnClickListener {

	EditText inputText;
	ImageView rightImage;
	int mMaxLength;
	String inputType ;
	String inputHit ;
	
	private final static String INPUT_TEXT = "text";
	private final static String INPUT_PASSWORD = "password";
	private final static String INPUT_MOBILE = "mobile";
	private final static String INPUT_CODE = "smscode";
	
	/**
	 * Whether password characters are masked; starts true to match the
	 * PasswordTransformationMethod set in the constructor, and onClick flips it.
	 */
	boolean passwordhidden = true;
	/**
	 * Text lengths before and after the latest edit; comparing them tells the mobile rules whether
	 * the user typed or deleted.
	 */
	int beforeLen = 0;
	int afterLen = 0;
	
	String reg = "[^a-zA-Z0-9\u4E00-\u9FA5_]";
	String passreg = "[^a-zA-Z0-9_]";
	
	@SuppressLint("Recycle")
	public CustomeEditer(Context context,AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		mInflater.inflate(R.layout.custom_editer_tel, this);
		
		inputText = (EditText)findViewById(R.id.editer_input);
		rightImage = (ImageView)findViewById(R.id.editer_clear);
		rightImage.setOnClickListener(this);
		// The icon stays hidden until afterTextChanged sees text, so an empty field shows neither
		// the clear icon nor the password toggle.
		rightImage.setVisibility(View.INVISIBLE);
		
		//获得这个控件对应的属性。        
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomeEditer);
        
        	// Styleable indexes 0, 1 and 2 hold the max length (100 when absent), the mode string
        	// and the hint. The mode is required, because every branch below calls equals on it.
        	mMaxLength = a.getInt(0, 100);
        	inputType = a.getString(1);
        	inputHit = a.getString(2);
        	
        	inputText.setHint(inputHit);
            // Each rewrite below calls setText inside this watcher, which fires the watcher again,
            // so each rule must leave text that the rules then leave alone; the setSelection after
            // each rewrite puts the caret back at the end.
            inputText.addTextChangedListener(new TextWatcher(){              
                @Override              
                public void afterTextChanged(Editable s) {      
                	
                	 
                	String txt = inputText.getText().toString();
                	// 手机的验证方法
                	if(inputType.equals(INPUT_MOBILE)){
                		afterLen = txt.length();    

                        // Typing path: on reaching 4 or 9 characters a space goes before the last
                        // one, so 1381 becomes 138 1 and 138 12345 becomes 138 1234 5, giving a
                        // 3-4-4 grouping. Text over mMaxLength is cut to it, and that length here
                        // counts the inserted spaces.
                        if(afterLen > beforeLen){
                        	
                        	if(txt.length() == 4 || txt.length() == 9){
                        	
                        	inputText.setText(new StringBuffer(txt).insert(txt.length()-1, " ").toString());
                        	
                        	inputText.setSelection(inputText.getText().length());
                        	}else if(txt.length() > mMaxLength ){
    							inputText.setText(txt.substring(0, mMaxLength));
    							inputText.setSelection(inputText.getText().length());
                        	}
                        }else{
                        	
                        	// A deletion that leaves a grouping space at the end removes that
                        	// space too. Inner spaces stay; getText() strips them.
                        	if(txt.endsWith(" ")){
                        		inputText.setText(new StringBuffer(txt).delete(afterLen -1, afterLen).toString());
                        		inputText.setSelection(inputText.getText().length());
                        	}
                        	
                        }
                        
                        
                	}
                	else if(inputType.equals(INPUT_PASSWORD)){
                		// Passwords are cut back to mMaxLength plain characters.
                		if(txt.length() > 0){
                			if(txt.length() > mMaxLength){
                				inputText.setText(txt.substring(0, mMaxLength));
                				inputText.setSelection(inputText.getText().length());
                			}
                		}
                	}
                	else if(inputType.equals(INPUT_TEXT)){
                		
                		
                		if(txt.length() > 0){
                			
                			// Text mode weighs length with getLength, so CJK characters cost 2.
                			// Only the final character is dropped per pass; the resulting setText
                			// re-runs this check, repeating until the weight fits.
                			if(getLength(txt) > mMaxLength){
                				inputText.setText(txt.substring(0, txt.length() -1 ));
                				inputText.setSelection(inputText.getText().length());
                			}
                			
                		}
                		
                		
                	}
                	else{
                		// Any other mode, such as smscode, truncates to mMaxLength characters.
                		if(txt.length() > mMaxLength){
            				inputText.setText(txt.substring(0, mMaxLength));
            				inputText.setSelection(inputText.getText().length());
                		}
                		 
                	}
                	
                	
                	// The icon is only shown here; hiding it is left to setText and onClick, so
                	// deleting by keyboard down to empty keeps it visible.
                	if(txt.length() > 0){
                		rightImage.setVisibility(View.VISIBLE);
                	}
                                           
                }              
                @Override              
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {              
                	// Records the length before each edit for the mobile typed-or-deleted test.
                	beforeLen = s.length();              
                }              
                @Override              
                public void onTextChanged(CharSequence s, int start, int before, int count) {              
          
                } 
                
                
                
            });  
        	
            // Plain text keyboard by default; mobile and smscode switch to numeric input, and
            // password starts masked with the hidden-password icon.
            inputText.setInputType(InputType.TYPE_CLASS_TEXT); 
            
            if(inputType.equals(INPUT_PASSWORD) ){
            	inputText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            	rightImage.setImageResource(R.drawable.icon_hidden_pass);
            }
            if( inputType.equals(INPUT_MOBILE)  || inputType.equals(INPUT_CODE)){
            	
            	inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
			
	}
	
	
	public void setText(String text) {
		inputText.setText(text);
		// Only an empty string hides the icon; nonempty text leaves visibility as afterTextChanged
		// sets it.
		if (text.equals("")) {
			rightImage.setVisibility(View.INVISIBLE);
		}
	}

	public String getText() {
		// Returns the value without surrounding whitespace and without any inner space, so 138
		// 1234 5678 reads as 13812345678.
		return inputText.getText().toString().trim().replace(" ", "");
	}
	
	
	/**
	 * Weighted length: characters in U+4E00 to U+9FA5 count 2 and all others count 1, so ab中 gives
	 * 4. Each character is tested as a one-character string against that range.
	 */
	public static int getLength(String s) {
		  int valueLength = 0;
		  String chinese = "[\u4E00-\u9FA5]";
		  
		  // 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		  for (int i = 0; i < s.length(); i++) {
		   // 获取一个字符
		   String temp = s.substring(i, i + 1);
		   // 判断是否为中文字符
		   if (temp.matches(chinese)) {
		    // 中文字符长度为2
		    valueLength += 2;
		   } else {
		    // 其他字符长度为1
		    valueLength += 1;
		   }
		  }
		  return valueLength;
		 }



	@Override
	public void onClick(View v) {
		
		// Password mode toggles between visible and masked text, swapping the icon and keeping the
		// caret at the end; other modes clear the field and hide the icon.
		if(inputType.equals(INPUT_PASSWORD)){
			if(passwordhidden){
	 			inputText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	 			passwordhidden = false;
	 			rightImage.setImageResource(R.drawable.icon_show_pass);
	 			inputText.setSelection(inputText.getText().length());
			}else{
				inputText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	 			passwordhidden = true;
	 			rightImage.setImageResource(R.drawable.icon_hidden_pass);
	 			inputText.setSelection(inputText.getText().length());
			}
		}else{
			inputText.setText("");
			rightImage.setVisibility(View.INVISIBLE);
		}
		 
	}
	
	
}
