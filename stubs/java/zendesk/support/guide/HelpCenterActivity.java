package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Zendesk SDK's help center guide (see zendesk.core.Zendesk): a plain screen
 * that shows the article labels it was opened with.
 */
public class HelpCenterActivity extends Activity {

    private static final String EXTRA_LABELS = "labels";

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> labelNames = new ArrayList<>();

        /**
         * No articles are fetched, so labels only appear as text; in the Zendesk SDK they filter
         * the listed articles.
         */
        public Builder withLabelNames(List<String> labelNames) {
            this.labelNames = labelNames;
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, HelpCenterActivity.class)
                    .putStringArrayListExtra(EXTRA_LABELS, new ArrayList<>(labelNames)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Help center articles\n\nLabels: " + String.join(", ", getIntent().getStringArrayListExtra(EXTRA_LABELS)));
        setContentView(text);
    }
}
