package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Zendesk SDK's new-request screen (see zendesk.core.Zendesk): a plain screen
 * that shows the subject and tags it was opened with.
 */
public class RequestActivity extends Activity {

    private static final String EXTRA_SUBJECT = "subject";
    private static final String EXTRA_TAGS = "tags";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String subject = "";
        private List<String> tags = new ArrayList<>();

        public Builder withRequestSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        /**
         * No ticket is created or sent; in the Zendesk SDK the subject and tags go onto the
         * request the user submits here.
         */
        public void show(Context context) {
            context.startActivity(new Intent(context, RequestActivity.class)
                    .putExtra(EXTRA_SUBJECT, subject)
                    .putStringArrayListExtra(EXTRA_TAGS, new ArrayList<>(tags)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Contact support\n\nSubject: " + getIntent().getStringExtra(EXTRA_SUBJECT)
                + "\nTags: " + String.join(", ", getIntent().getStringArrayListExtra(EXTRA_TAGS)));
        setContentView(text);
    }
}
