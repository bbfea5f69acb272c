/*
 * Renders a static rating card as a list row that walks the user through two steps. A first
 * question decides between a rate prompt and a feedback prompt. Each prompt's yes or no answer
 * reports a path through sendView, records in preferences that the card was seen, and plays a hide
 * animation. The registered OnDismissListener runs once that animation ends. Rate and feedback
 * actions run 500 ms later on the UI handler.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.ui.anim.HideViewAnim;

public class RendererV4_NodeUISocial extends GenericRecylerAdapter.ItemRenderer<DB_App>
{
	private View				mQuestion;
	private View				mRateQuestion;
	private View				mFeedbackQuestion;
	private OnDismissListener	mOnDismissListener;

	public RendererV4_NodeUISocial()
	{
		super(R.layout.v4_renderer__app_node_social);
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		this.mOnDismissListener = listener;
	}

	/**
	 * Nothing here depends on the bound item, because the card's content is fixed in extractViews.
	 */
	@Override
	protected void render(DB_App item){}

	@Override
	public void extractViews(View root)
	{
		mQuestion = root.findViewById(R.id.question);
		mQuestion.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showRateQuestion();
			}
		});
		mQuestion.findViewById(R.id.no).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFeedbackQuestion();
			}
		});

		mRateQuestion = root.findViewById(R.id.answer_yes);
		// Both answer layers start hidden, and showLayer reveals one of them after the first
		// question is answered.
		mRateQuestion.setVisibility(View.GONE);
		((TextView) mRateQuestion.findViewById(R.id.question_text)).setText(R.string.V4_RateQuestion);
		((ImageView) mRateQuestion.findViewById(R.id.question_icon)).setImageResource(R.drawable.rate_stars);
		mRateQuestion.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rateUs();
				sendView("/v4/PM/Rate/Enjoying/RateAtStore");
				dismiss(mRateQuestion);
			}
		});
		mRateQuestion.findViewById(R.id.no).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendView("/v4/PM/Rate/Enjoying/Dismiss");
				dismiss(mRateQuestion);
			}
		});

		mFeedbackQuestion = root.findViewById(R.id.answer_no);
		mFeedbackQuestion.setVisibility(View.GONE);
		((TextView) mFeedbackQuestion.findViewById(R.id.question_text)).setText(R.string.V4_FeedbackQuestion);
		mFeedbackQuestion.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				feedback();
				sendView("/v4/PM/Rate/NotEnjoying/Feedback");
				dismiss(mFeedbackQuestion);
			}
		});
		mFeedbackQuestion.findViewById(R.id.no).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendView("/v4/PM/Rate/NotEnjoying/Dismiss");
				dismiss(mFeedbackQuestion);
			}
		});
	}

	private void hideQuestionLayer()
	{
		// This fades over 300 ms and only then sets GONE. With GONE, the hidden layer stops taking
		// space and touches.
		mQuestion.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation)
			{
				mQuestion.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) { }

			@Override
			public void onAnimationRepeat(Animator animation) { }
		}).start();

	}

	private void showLayer(View layer)
	{
		layer.setVisibility(View.VISIBLE);
		// Alpha is reset to 0 before the fade so the layer starts fully transparent, even if it
		// was shown before.
		layer.setAlpha(0f);
		layer.animate().alpha(1).setDuration(300).start();
	}

	private void showRateQuestion()
	{
		sendView("/v4/PM/Rate/Enjoying");
		hideQuestionLayer();
		showLayer(mRateQuestion);
	}

	private void showFeedbackQuestion()
	{
		sendView("/v4/PM/Rate/NotEnjoying");
		hideQuestionLayer();
		showLayer(mFeedbackQuestion);
	}

	private void rateUs()
	{
		// Opening the store page is delayed 500 ms, so the dismiss animation started right after
		// this call can begin first.
		getUI_Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				getManager(UtilsManager.class).openApplicationInPlayStore(getApplication(), getApplication().getPackageName());
			}
		}, 500);
	}

	private void feedback()
	{
		getUI_Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				getManager(V4_RuntimeManager.class).sendFeedback();
			}
		}, 500);
	}

	private void dismiss(View confirmationLayer)
	{
		// The flag is set before the animation runs, so it is recorded even if the animation never
		// ends.
		getManager(V4_PreferencesManager.class).seenRateCard.set(true);
		HideViewAnim dismissAnim = new HideViewAnim(confirmationLayer);
		dismissAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The listener is optional and runs only once the hide animation has finished.
				if (mOnDismissListener != null)
					mOnDismissListener.onDissmised();
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }

		});
		confirmationLayer.startAnimation(dismissAnim);
	}

	public interface OnDismissListener
	{
		void onDissmised();
	}
}
