package com.sollatra.voicerecorder.core.editor;

/**
 * A sound file's input that is not valid. This checked exception adds no fields or messages of its
 * own.
 */
public class InvalidInputException extends Exception {

}
