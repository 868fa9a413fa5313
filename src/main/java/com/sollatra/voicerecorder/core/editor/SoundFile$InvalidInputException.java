package com.sollatra.voicerecorder.core.editor;

/**
 * Checked exception that adds no fields or messages of its own.
 */
public class SoundFile$InvalidInputException extends Exception {

}
