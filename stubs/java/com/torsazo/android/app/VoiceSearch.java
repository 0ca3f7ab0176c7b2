// Stand-in for the maker SDK's VoiceSearch: its BaseActivity asks the speech recognizer for a query and hands back the first result.
package com.torsazo.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.List;

public final class VoiceSearch {
    private VoiceSearch() {
    }

    public abstract static class BaseActivity extends Activity {
        private static final int REQUEST_VOICE_SEARCH = 0x5643;

        public void startVoiceSearch() {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                startActivityForResult(intent, REQUEST_VOICE_SEARCH);
            } catch (ActivityNotFoundException e) {
                onSearchCancelled();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_VOICE_SEARCH) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            List<String> results = data == null ? null
                    : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultCode == RESULT_OK && results != null && !results.isEmpty()) {
                onSearchSubmitted(results.get(0));
            } else {
                onSearchCancelled();
            }
        }

        public abstract void onSearchSubmitted(String query);

        public abstract void onSearchCancelled();
    }
}
