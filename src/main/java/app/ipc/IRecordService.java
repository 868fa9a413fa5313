/*
 * Declares the calls a client makes on the recording service, from starting, pausing and stopping
 * a recording to reading its level, waveform, pins and file. Stub is the service side: its
 * constructor registers the object under DESCRIPTOR, and asInterface looks that registration up on
 * a given binder. The client therefore gets the implementation object itself and calls its methods
 * directly, with nothing marshalled.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the recorder service's binder (RecordService.RecorderBinder). Clients bind in the
 * same process, so asInterface hands back the service's own binder object.
 */
public interface IRecordService extends IInterface {

    int getAverageLevel() throws RemoteException;

    void stopAndSave(boolean saveAs, String category) throws RemoteException;

    int getPinCount() throws RemoteException;

    int getState() throws RemoteException;

    int getElapsedSeconds() throws RemoteException;

    int[] getWaveformData(int samples) throws RemoteException;

    String getCurrentFilePath() throws RemoteException;

    String getPinsSummary() throws RemoteException;

    int getSampleRate() throws RemoteException;

    void resumeRecording() throws RemoteException;

    void pauseRecording() throws RemoteException;

    void cancelFinishedNotification() throws RemoteException;

    void setMaxDuration(int maxDuration) throws RemoteException;

    void startRecording(int format, String extension) throws RemoteException;

    String getCurrentFileName() throws RemoteException;

    void setSampleRate(int val) throws RemoteException;

    void addPin(int writtenMillis) throws RemoteException;

    boolean isPaused() throws RemoteException;

    String getRecordingPath() throws RemoteException;

    int getFormat() throws RemoteException;

    int getWrittenMillis() throws RemoteException;

    int getDurationSeconds() throws RemoteException;

    void showSavedNotification(String fileName, String filePath) throws RemoteException;

    abstract class Stub extends Binder implements IRecordService {
        private static final String DESCRIPTOR = "app.ipc.IRecordService";

        public Stub() {
            // This registration is what lets queryLocalInterface in asInterface find this object;
            // without it, asInterface would return null even in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service's binder object itself, or null for a null binder or one that does
         * not carry this interface.
         */
        public static IRecordService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process is a proxy with no local interface, so this gives null
            // and the method returns null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRecordService) {
                return (IRecordService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
