/*
 * Shows a sentence linking to the terms of use and the privacy policy, plus an optional
 * crowd-sourcing opt-in row, inside a fragment configured only through its arguments. newInstance
 * packs the sentence resource, the action word, the toggle flag and the link container into a
 * Bundle. onViewCreated reads them back, binds the checkbox to the stored opt-in preference and
 * fills both labels with SpannableStrings. Each linked phrase is located with indexOf in the
 * formatted text and gets a click span, an underline and a white colour over that same range. An
 * empty sentence hides its label and the divider.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.v4.ui.apkCrowdSourcing.FragmentV4_ApkCrowdSourcingExplained;
import com.syvatro.mypermissions.v4.ui.webView.FragmentV4_WebView;
import com.syvatro.mypermissions.v4.ui.webView.WebPages;

public class FragmentV4_TermsAndPrivacy extends BaseFragment
{
   /**
    * Formats the default sentence resource with the given action; getTermsAndPrivacyText uses it
    * when the stored sentence id is -1.
    */
   private String buildTermsString(Context context,
                                   int actionResId)
   {
      return buildTermsString(context,
                              R.string.V4_PreScanYourDevice_Label3,
                              actionResId);
   }

   private String buildTermsString(Context context,
                                   int stringResId,
                                   int actionResId)
   {
      // The template receives three arguments in order: the action text, the terms-of-use text and
      // the privacy-policy text. The link ranges are later found by searching the result for those
      // same two strings, so a template must contain them verbatim.
      return context.getString(stringResId,
                               context.getString(actionResId),
                               context.getString(R.string.V4_Text__TermsOfUse),
                               context.getString(R.string.V4_Text__PrivacyPolicy));
   }

   /**
    * Bundle keys shared by newInstance, which writes them, and onViewCreated and
    * getTermsAndPrivacyText, which read them.
    */
   private static final String Key_TermsStringResId     = "Key_TermsStringResId";
   private static final String Key_TermsActionResId     = "Key_TermsActionResId";
   private static final String Key_ShowCrowdSourceToggle = "Key_ShowCrowdSourceToggle";
   private static final String Key_Container            = "Key_Container";

   public static FragmentV4_TermsAndPrivacy newInstance(int termsActionResId,
                                                        boolean toggle,
                                                        int container)
   {
      // Passing -1 as the sentence id tells getTermsAndPrivacyText to fall back to the default
      // template.
      return newInstance(-1,
                         termsActionResId,
                         toggle,
                         container);
   }

   /**
    * termsStringResId of -1 means the default template; termsActionResId fills the template's
    * first placeholder; toggle controls the crowd-sourcing row; container is where the linked web
    * pages open.
    */
   public static FragmentV4_TermsAndPrivacy newInstance(int termsStringResId,
                                                        int termsActionResId,
                                                        boolean toggle,
                                                        int container)
   {
      FragmentV4_TermsAndPrivacy frag = new FragmentV4_TermsAndPrivacy();
      Bundle args = new Bundle();
      args.putInt(Key_TermsStringResId,
                  termsStringResId);
      args.putBoolean(Key_ShowCrowdSourceToggle,
                      toggle);
      args.putInt(Key_Container,
                  container);
      args.putInt(Key_TermsActionResId,
                  termsActionResId);
      frag.setArguments(args);
      return frag;
   }

   public FragmentV4_TermsAndPrivacy()
   {
      super(R.layout.v4_fragment__terms_and_privacy);
   }

   @Override
   protected void onViewCreated(View view)
   {
      super.onViewCreated(view);

      final CheckBox apkCrowdSourcingCheckBox = (CheckBox) view.findViewById(R.id.ApkCrowdSourcing_CheckBox);
      // The checkbox starts from the stored preference, so the row reflects earlier choices each
      // time the view is rebuilt.
      final boolean crowdSourcingOptedIn      =
         getManager(V4_PreferencesManager.class).apkCrowdSourcingOptIn.get();
      apkCrowdSourcingCheckBox.setChecked(crowdSourcingOptedIn);
      apkCrowdSourcingCheckBox.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // By the time a CheckBox click listener runs the box has already toggled, so isChecked
            // is the new choice that gets reported and saved.
            boolean optedIn = apkCrowdSourcingCheckBox.isChecked();
            String value    = optedIn ? "on" : "off";
            // Reports the new state as a view path ending in "on" or "off" before persisting it.
            sendView("/v4/PM/ApkCrowdSourcingState/%s",
                     value);
            getManager(V4_PreferencesManager.class).apkCrowdSourcingOptIn.set(optedIn);
         }
      });

      final TextView apkCrowdSourcingLabel = (TextView) view.findViewById(R.id.Label_ApkCrowdSourcing);
      // LinkMovementMethod is what lets the ClickableSpan inside the text receive taps; without it
      // the link span is inert.
      apkCrowdSourcingLabel.setMovementMethod(LinkMovementMethod.getInstance());
      apkCrowdSourcingLabel.setText(this.getApkCrowdSourcingText());

      // The crowdsourcing checkbox and label are always hidden
      apkCrowdSourcingCheckBox.setVisibility(View.GONE);
      apkCrowdSourcingLabel.setVisibility(View.GONE);

      TextView termsAndPrivacyLabel = (TextView) view.findViewById(R.id.Label_TermsAndPrivacy);
      // Needed for the same reason here, since both linked phrases are ClickableSpans.
      termsAndPrivacyLabel.setMovementMethod(LinkMovementMethod.getInstance());
      SpannableString message = this.getTermsAndPrivacyText();
      termsAndPrivacyLabel.setText(message);

      // With the toggle off, the whole crowd-sourcing row and its divider are removed from the
      // layout.
      if (!getArguments().getBoolean(Key_ShowCrowdSourceToggle))
      {
         view.findViewById(R.id.apps_crowdsource).setVisibility(View.GONE);
         view.findViewById(R.id.apps_crowdsource_div).setVisibility(View.GONE);
      }

      // An empty result from getTermsAndPrivacyText means "no terms sentence", so the label and
      // divider both go; the divider may already be gone because of the toggle.
      if (TextUtils.isEmpty(message.toString()))
      {
         view.findViewById(R.id.Label_TermsAndPrivacy).setVisibility(View.GONE);
         view.findViewById(R.id.apps_crowdsource_div).setVisibility(View.GONE);
      }
   }

   /**
    * Has no effect before the view exists or after it is destroyed, because getView is null then.
    */
   public void setVisibility(int visibility)
   {
      if (getView() != null)
      {
         getView().setVisibility(visibility);
      }
   }

   private SpannableString getApkCrowdSourcingText()
   {
      ClickableSpan clickableSpan = new ClickableSpan()
      {

         @Override
         public void onClick(View widget)
         {
            // Opens the crowd-sourcing explanation in the dialog container when the link text is
            // tapped.
            getActivityFragmentController().replaceFragment(new FragmentV4_ApkCrowdSourcingExplained(),
                                                            R.id.DialogFrame,
                                                            true,
                                                            null);
         }

      };

      String linkText = getString(R.string.V4_ApkCrowdSourcing_LinkText);
      String text     = getString(R.string.V4_ApkCrowdSourcing_OptIn,
                                  linkText);

      // The link text is searched for in the formatted sentence, so the opt-in template must
      // contain it unchanged.
      int index = text.indexOf(linkText);

      // The click, underline and colour spans share one range so the phrase looks and acts as a
      // single link.
      SpannableString spanString = new SpannableString(text);
      spanString.setSpan(clickableSpan,
                         index,
                         index + linkText.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(new UnderlineSpan(),
                         index,
                         index + linkText.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(new ForegroundColorSpan(getColor(R.color.V4_White)),
                         index,
                         index + linkText.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      return spanString;
   }

   private SpannableString getTermsAndPrivacyText()
   {
      // Falls back to the dialog container if the argument is absent; both newInstance overloads
      // always store one.
      final int container = getArguments().getInt(Key_Container,
                                                  R.id.DialogFrame);

      ClickableSpan termsOfUse = new ClickableSpan()
      {
         @Override
         public void onClick(View widget)
         {
            getActivityFragmentController()
               .replaceFragment(new FragmentV4_WebView(WebPages.TermsOfUse),
                                container,
                                true,
                                null);
         }
      };

      ClickableSpan privacyPolicy = new ClickableSpan()
      {
         @Override
         public void onClick(View widget)
         {
            getActivityFragmentController()
               .replaceFragment(new FragmentV4_WebView(WebPages.PrivacyPolicy),
                                container,
                                true,
                                null);
         }
      };

      // getInt returns 0 for a missing key, so a fragment without these arguments reads 0 for
      // both.
      final int stringResId = getArguments().getInt(Key_TermsStringResId);
      final int actionResId = getArguments().getInt(Key_TermsActionResId);

      // Example: sentence -1 with action 0 means no custom template and no action, so an empty
      // string comes back and onViewCreated hides the label.
      if (stringResId == -1 && actionResId == 0)
      {
         return new SpannableString("");
      }

      String message;
      // Example: newInstance(a, b, ...) formats template a with action b; newInstance(b, ...)
      // stores -1 and uses the default template with b.
      if (stringResId != -1)
      {
         message = buildTermsString(getContext(),
                                    stringResId,
                                    actionResId);
      }
      else
      {
         message = buildTermsString(getContext(),
                                    actionResId);
      }

      // Any empty piece yields an empty SpannableString, which onViewCreated treats as "hide the
      // label".
      if (TextUtils.isEmpty(message))
      {
         return new SpannableString("");
      }

      String termsOfUseString = getString(R.string.V4_Text__TermsOfUse);
      if (TextUtils.isEmpty(termsOfUseString))
      {
         return new SpannableString("");
      }

      String privacyPolicyString = getString(R.string.V4_Text__PrivacyPolicy);
      if (TextUtils.isEmpty(privacyPolicyString))
      {
         return new SpannableString("");
      }

      // Both offsets come from the first occurrence of each phrase in the formatted message, which
      // is where the link spans are placed.
      int termsOfUseIndex     = message.indexOf(termsOfUseString);
      int privacyPolicyIndex  = message.indexOf(privacyPolicyString);

      // Six spans are added: a click, underline and white colour for each of the two phrases.
      SpannableString spanString = new SpannableString(message);
      spanString.setSpan(termsOfUse,
                         termsOfUseIndex,
                         termsOfUseIndex + termsOfUseString.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(new UnderlineSpan(),
                         termsOfUseIndex,
                         termsOfUseIndex + termsOfUseString.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(new ForegroundColorSpan(getColor(R.color.V4_White)),
                         termsOfUseIndex,
                         termsOfUseIndex + termsOfUseString.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(privacyPolicy,
                         privacyPolicyIndex,
                         privacyPolicyIndex + privacyPolicyString.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(new UnderlineSpan(),
                         privacyPolicyIndex,
                         privacyPolicyIndex + privacyPolicyString.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      spanString.setSpan(new ForegroundColorSpan(getColor(R.color.V4_White)),
                         privacyPolicyIndex,
                         privacyPolicyIndex + privacyPolicyString.length(),
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      return spanString;
   }


}
