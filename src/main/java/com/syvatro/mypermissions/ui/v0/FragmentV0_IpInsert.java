/*
 * Screen with a text field and a send button. On send, the typed text is passed as-is to the
 * Processor given at construction, then the screen closes through the activity's back handling.
 */
package com.syvatro.mypermissions.ui.v0;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;

public class FragmentV0_IpInsert extends BaseFragment implements View.OnClickListener {
    /**
     * Receives the entered text and is supplied by whoever creates this fragment.
     */
    private final Processor<String> processor;

    private EditText ipAddress;
    private TextView sendButton;

    public FragmentV0_IpInsert(Processor<String> p) {
        super(R.layout.v0_fragment__ip_address);
        processor = p;
    }

    @Override protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);

        ipAddress = (EditText) rootView.findViewById(R.id.IpAddress);
        sendButton = (TextView) rootView.findViewById(R.id.Send_Button);
        sendButton.setOnClickListener(this);

        // Clicks on the background are consumed here so they do not reach views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                //nop
            }
        });
    }

    @Override public void onClick(View view) {

        // Nothing is validated or trimmed, so an empty field reaches the processor as an empty
        // string.
        String ip = ipAddress.getText().toString();
        processor.process(ip);

        // The processor runs before the screen is closed.
        baseActivity.onBackPressed();

    }
}
