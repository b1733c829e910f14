/*
 * Wraps the platform Notification.Builder and its big-picture, big-text and inbox styles behind
 * fluent setters. Each setter forwards its arguments unchanged to the wrapped platform object and
 * returns the wrapper, so calls can be chained. A caller configures a Style and passes it to
 * Builder.setStyle, which unwraps it to the platform style through the package-private
 * platformStyle. The caller then calls build to get the platform Notification. Each Builder and
 * each Style owns one platform object, made when the wrapper is created, and shares no state with
 * any other wrapper.
 */
package com.jalsator.runtime;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Thin compat layer over the platform's Notification.Builder and its styles, with the members that
 * OMNotificationHelper uses.
 */
public class NotificationCompat {
    /**
     * No instances: the class only groups the nested builder and styles.
     */
    private NotificationCompat() {
    }

    public static class Builder {
        /**
         * The one platform builder that every setter writes into; build reads whatever state it
         * holds when it is called.
         */
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            mBuilder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            mBuilder.setContentInfo(info);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        /**
         * Defaults, priority, number and the light values are passed on unchecked, so any range
         * rules are the platform builder's.
         */
        public Builder setDefaults(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setNumber(int number) {
            mBuilder.setNumber(number);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder setUsesChronometer(boolean usesChronometer) {
            mBuilder.setUsesChronometer(usesChronometer);
            return this;
        }

        public Builder setLights(int argb, int onMs, int offMs) {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        /**
         * The style must not be null, since platformStyle is called on it; the platform builder
         * receives the wrapped platform style, not the wrapper.
         */
        public Builder setStyle(Style style) {
            mBuilder.setStyle(style.platformStyle());
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    /**
     * A style of the expanded notification; each kind wraps the platform style of the same name.
     */
    public abstract static class Style {
        /**
         * Subclasses narrow the return type to themselves, so new
         * BigTextStyle().setBigContentTitle(t).bigText(s) compiles: setBigContentTitle returns
         * BigTextStyle, which has bigText.
         */
        public abstract Style setBigContentTitle(CharSequence title);

        public abstract Style setSummaryText(CharSequence text);

        /**
         * Package-private, so only code of this package, such as Builder.setStyle, can reach the
         * platform object.
         */
        abstract Notification.Style platformStyle();
    }

    public static class BigPictureStyle extends Style {
        /**
         * Made once for each wrapper; every setter below configures this same object, which
         * platformStyle hands over.
         */
        private final Notification.BigPictureStyle mStyle = new Notification.BigPictureStyle();

        public BigPictureStyle bigPicture(Bitmap picture) {
            mStyle.bigPicture(picture);
            return this;
        }

        public BigPictureStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence text) {
            mStyle.setSummaryText(text);
            return this;
        }

        /**
         * Returns the live style, so the values set on the wrapper so far are what setStyle passes
         * on.
         */
        Notification.Style platformStyle() {
            return mStyle;
        }
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence text) {
            mStyle.setSummaryText(text);
            return this;
        }

        Notification.Style platformStyle() {
            return mStyle;
        }
    }

    public static class InboxStyle extends Style {
        private final Notification.InboxStyle mStyle = new Notification.InboxStyle();

        /**
         * Each call appends one more line to the expanded list, in call order.
         */
        public InboxStyle addLine(CharSequence line) {
            mStyle.addLine(line);
            return this;
        }

        public InboxStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text) {
            mStyle.setSummaryText(text);
            return this;
        }

        Notification.Style platformStyle() {
            return mStyle;
        }
    }
}
