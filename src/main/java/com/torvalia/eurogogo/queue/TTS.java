/*
 * Holds speech requests until the TextToSpeech engine reports a successful start, then plays them
 * in arrival order; requests made after that play at once. open() and onInit() are synchronized on
 * the same object, so no request can be added to the queue after the flush but before status is
 * set.
 */
package com.torvalia.eurogogo.queue;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class TTS implements TextToSpeech.OnInitListener {
    private final TextToSpeech textToSpeech;
    private final Context context;
    /**
     * Stays -1 until onInit succeeds and US English is available. Only after that does open()
     * speak directly.
     */
    private int status = - 1;
    private final ArrayList<Queue> queues;

    public TTS(Context context) {
        this.queues = new ArrayList<>();
        this.context = context;
        this.textToSpeech = new TextToSpeech(this.context, this);
    }

    public synchronized void open(String message, String type, String speed) {
        Locale locale;

        // type must be a decimal integer, or parseInt throws. 0 gives Cantonese (yue, HKG), 1
        // gives Locale.CHINA, and any other value gives US English.
        int intType = Integer.parseInt(type);
        if (intType == 0) {
            locale = new Locale("yue", "HKG");
        } else if (intType == 1) {
            locale = Locale.CHINA;
        } else {
            locale = Locale.US;
        }

        if (this.status == TextToSpeech.SUCCESS) {
            play(message, locale, speed);
        } else {
            queues.add(new Queue(message, locale, speed));
        }
    }

    private void play(String message, Locale locale, String speed) {
        this.textToSpeech.setLanguage(locale);
        // speed is parsed only here, so a non-numeric value throws when the request is played,
        // which may be inside onInit during the flush. QUEUE_ADD adds this text after any speech
        // already playing instead of interrupting it.
        this.textToSpeech.setSpeechRate(Float.parseFloat(speed));
        this.textToSpeech.setPitch(1.0f);
        this.textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null, null);
    }

    @Override
    public synchronized void onInit(int status) {
        // If startup fails or US English is unavailable, status stays -1, so later open() calls
        // keep adding to the queue.
        if (status == TextToSpeech.SUCCESS) {
            int result = this.textToSpeech.setLanguage(Locale.US);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(this.context, "语音初始化失败", Toast.LENGTH_SHORT).show();
            } else {
                this.status = TextToSpeech.SUCCESS;
                for(Queue queue: this.queues) {
                    play(queue.message, queue.locale, queue.speed);
                }

                this.queues.clear();
            }
        }
    }

    private static class Queue {
        public String message;
        public Locale locale;
        public String speed;

        public Queue(String message, Locale locale, String speed)
        {
            this.message    = message;
            this.locale     = locale;
            this.speed      = speed;
        }
    }
}
