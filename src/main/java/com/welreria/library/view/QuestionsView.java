/*
 * Adds one row per sign-up question to a LinearLayout supplied by the caller. Each row is a
 * checkbox tagged with the question's idVersion next to text whose '$'-marked parts become links.
 * getQuestions and checkMandatoryQuestions later walk the container's view tree to collect answers
 * or find an unchecked mandatory question. Both match a checkbox's Integer tag against the list
 * last given to the constructor or render, so that list must describe the rows on screen. Checkbox
 * toggles and link taps reach the caller only through the two listener interfaces.
 */
package com.welreria.library.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvero.privatelib.api.SignUpStep1Response.Question;
import com.telvero.privatelib.api.SignUpStep2Request;
import com.telvero.privatelib.api.SignUpStep2Request.Questions;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class QuestionsView {
	public interface OnQuestionCheckedListener {
		public void OnQuestionChecked(int id, boolean checked);
	}
	
	public interface OnLinkSelectedListener {
		public void OnLinkSelected(String url);
	}
	
	private List<Question> mQuestions;
	private LinearLayout mContainer;
	private OnLinkSelectedListener mOnLinkSelectedListener;
	private OnQuestionCheckedListener mOnQuestionCheckedListener;
	
	public QuestionsView(List<Question> questions, LinearLayout container) {
		mQuestions = questions;
		mContainer = container;
	}
	
	public void setOnItemSelectedListener(OnLinkSelectedListener listener) {
		mOnLinkSelectedListener = listener;
	}
	
	public void setOnQuestionCheckedListener(OnQuestionCheckedListener listener) {
		mOnQuestionCheckedListener = listener;
	}
	
	public void render(List<Question> questions) {
		mQuestions = questions;
		render();
	}
	
	/**
	 * Appends rows without removing earlier ones, so rendering twice without clear shows every
	 * question twice. Does nothing if the container or list is null.
	 */
	public void render() {
		if ((mContainer == null) || (mQuestions == null)) {
			return;
		}
		
		Context ctx = mContainer.getContext();
		Resources r = ctx.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		
		for(Question question : mQuestions) {
			final CheckBox checkBox = new CheckBox(ctx);
			final TextView textView = new TextView(ctx);
			LinearLayout linearLayout = new LinearLayout(ctx);
			
			checkBox.setBackgroundResource(R.drawable.bg_remember_me);
			checkBox.setButtonDrawable(null);
			textView.setTextAppearance(R.style.base_text);
			textView.setTag("font: EuropaRegular.ttf");
			textView.setTypeface(FontManager.POPPINS_REGULAR);
			textView.setTextColor(r.getColor(R.color.complementary2));
			// Size is in scaled pixels, the default unit of setTextSize.
			textView.setTextSize(12);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setLinksClickable(true);
			// Tapping the row or the text toggles the checkbox, which then fires the checked
			// listener below.
			linearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkBox.setChecked(!checkBox.isChecked());
					}
				});
			textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkBox.setChecked(!checkBox.isChecked());
					}
				});
			
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
						// The id comes from the tag set later in render, and the listener is only
						// called when that tag is an Integer.
						Object tag = checkBox.getTag();
						
						if (tag instanceof Integer) {
							int id = (Integer)tag;
							
							if (null != mOnQuestionCheckedListener) {
								mOnQuestionCheckedListener.OnQuestionChecked(id, isChecked);
							}
						}
					}
				});


			linearLayout.setGravity(Gravity.TOP);
			
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// The cast truncates after multiplying by density. Density 2.75 gives 18 * 2.75 = 49 px.
			layoutParams1.width = (int) (dm.density * 18);
			layoutParams1.height = (int) (dm.density * 18);
			layoutParams1.topMargin = (int) (dm.density * 6);
			
			// Only part of the spacing scales with density. Left is 10dp plus a fixed 30 px, so
			// density 2 gives 50 px, and the right margin is a fixed 40 px.
			layoutParams2.leftMargin = (int) (dm.density * 10) + 30;
			layoutParams2.rightMargin = 40;
			layoutParams2.bottomMargin = (int) (dm.density * 10);
			checkBox.setLayoutParams(layoutParams1);
			textView.setLayoutParams(layoutParams2);
			linearLayout.setLayoutParams(layoutParams3);
			
			textView.setText(getQuestionText(question));
			// This tag is how the later walks find the question for this checkbox.
			checkBox.setTag(question.idVersion);
			
			linearLayout.addView(checkBox);
			linearLayout.addView(textView);
			mContainer.addView(linearLayout);
		}
	}
	
	public void clear() {
		if (null != mContainer) {
			mContainer.removeAllViews();
		}
	}
	
	public boolean checkMandatoryQuestions(boolean alert) {
		return checkMandatoryQuestionInContainer(mContainer, alert);
	}
	
	/**
	 * One entry per checkbox under the container, in view-tree order, with value 1 if checked and
	 * 0 if not.
	 */
	public Questions getQuestions() {
		Questions questions = new Questions();
		
		questions.questionList = new ArrayList<SignUpStep2Request.Question>();
		questions.questionList = getQuestionsInContainer(mContainer, questions.questionList); 
		return questions;
	}
	
	// Text between each pair of '$' marks becomes a link to the next URL of the question.
	private SpannableStringBuilder getQuestionText(Question question) {
		String link;
		int linkCont = 0;			
		SpannableStringBuilder lstrbuilder = new SpannableStringBuilder();
		String lstrText = question.literal;
		int i = 0;
		int pos1 = -1;
		int pos2 = -1;
		
		lstrbuilder.append(lstrText);
		
		// Each '$' is deleted and the text is re-read, so later indexes and span bounds refer to
		// the stripped text. i is not advanced, because after the deletion it already points past
		// the mark. Example: "Accept $terms$ now" loses the mark at 7 and then the one now at 12,
		// and the span 7 to 12 covers "terms".
		while ((i >= 0) && (i < lstrText.length())) {
			i = lstrText.indexOf('$', i);
			
			if (i >= 0) {
				lstrbuilder = lstrbuilder.replace(i, i + 1, "");
				lstrText = lstrbuilder.toString();
				
				if (pos1 != -1) {
					pos2 = i;
				}
				else {
					pos1 = i;
				}
				
				// Each closed pair uses the next URL in order. An empty URL still uses up its slot
				// but gives no link, and a pair with no URL left stays plain text. An unpaired
				// last mark is simply removed.
				if ((pos1 != -1) && (pos2 != -1)) {	
					if ((question.urls != null) &&
							(question.urls.urlList != null) && (question.urls.urlList.size() > linkCont)) {
						link = question.urls.urlList.get(linkCont++);
						
						if (TextUtils.isEmpty(link)) {
							link = null;
						}
					}
					else {
						link = null;
					}
					
					if (link != null) {
						final String url = link;
						lstrbuilder.setSpan(new ClickableSpan() {
								public void onClick(View view) {
									if (null != mOnLinkSelectedListener) {
										mOnLinkSelectedListener.OnLinkSelected(url);
									}
								}
								
								// Link text is drawn underlined in background_color.
								public void updateDrawState(TextPaint ds) {
									int color = mContainer.getResources().getColor(R.color.background_color);

									ds.setColor(color);
									ds.setUnderlineText(true);
									ds.linkColor = color;
								};
							}, pos1, pos2, 0);
					}
					pos1 = -1;
					pos2 = -1;
				}
			}
		}
		
		return lstrbuilder;
	}
	
	/**
	 * Recurses into nested LinearLayouts to reach the checkbox in each row, filling and returning
	 * the same list.
	 */
	private List<SignUpStep2Request.Question> getQuestionsInContainer(LinearLayout container, List<SignUpStep2Request.Question> list) {
		for(int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			
			if (child instanceof CheckBox) {
				SignUpStep2Request.Question question;
				
				question = getQuestionWithCheckbox((CheckBox)child);
				
				list.add(question);
			}
			else if (child instanceof LinearLayout) {
				list = getQuestionsInContainer((LinearLayout)child, list);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns null when the tag is not an Integer or no question has that idVersion, and the
	 * caller still adds that null to the list.
	 */
	private SignUpStep2Request.Question getQuestionWithCheckbox(CheckBox checkbox) {
		SignUpStep2Request.Question question = null;
		Object tag = checkbox.getTag();
		
		if (tag instanceof Integer) {
			int idVersion = (Integer)tag;
			
			for(Question q : mQuestions) {
				if (idVersion == q.idVersion) {
					SignUpStep2Request.Question question2 = new SignUpStep2Request.Question();
					
					question2.idVersion = idVersion;
					question2.value = (checkbox.isChecked())?1:0;
					question = question2;
					break;
				}
			}
		}
		
		return question;
	}
	
	/**
	 * Depth-first, stopping at the first failing checkbox, so a call shows at most one alert.
	 */
	private boolean checkMandatoryQuestionInContainer(LinearLayout container, boolean showAlert) {
		for(int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			
			if (child instanceof CheckBox) {
				if (!checkMandatoryQuestionWithCheckbox((CheckBox)child, showAlert)) {
					return false;
				}
			}
			else if (child instanceof LinearLayout) {
				if (!checkMandatoryQuestionInContainer((LinearLayout)child, showAlert)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Fails only for a matched mandatory question that is unchecked. Unknown tags and unmatched
	 * ids pass. The alert strips the '$' marks from the literal.
	 */
	private boolean checkMandatoryQuestionWithCheckbox(CheckBox checkbox, boolean showAlert) {
		Object tag = checkbox.getTag();
		
		if (tag instanceof Integer) {
			int idVersion = (Integer)tag;
			
			for(Question question : mQuestions) {
				if (idVersion == question.idVersion) {
					if ((question.isMandatory() == true) && (checkbox.isChecked() == false)) {
						if (showAlert) {
							alertQuestionMandatory(mContainer.getResources().getString(R.string.option_mandatory) + "\n" +  question.literal.replace("$", ""));
						}
						return false;
					}
					break;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * One-button dialog whose button only dismisses it.
	 */
	private void alertQuestionMandatory(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContainer.getContext());
		
		builder.setMessage(message).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		
		AlertDialog alert = builder.create();
		
		alert.show();
	}
}
