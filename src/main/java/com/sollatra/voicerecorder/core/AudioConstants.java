/*
 * An empty final class; it declares no fields or methods.
 */
package com.sollatra.voicerecorder.core;

public final class AudioConstants {
}
