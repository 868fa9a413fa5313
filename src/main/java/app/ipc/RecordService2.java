package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the recorder service's binder (RecordService.RecorderBinder). Clients bind in the
 * same process, so asInterface hands back the service's own binder object.
 */
public interface RecordService2 extends IInterface {

    int getSampleRate() throws RemoteException;

    void configureOutput(boolean saveAs, String category) throws RemoteException;

    int getFileCount() throws RemoteException;

    int getState() throws RemoteException;

    int getVolume() throws RemoteException;

    int[] getWaveformData(int samples) throws RemoteException;

    String getStoragePath() throws RemoteException;

    String getStatusText() throws RemoteException;

    int getBitRate() throws RemoteException;

    void pauseRecording() throws RemoteException;

    void resumeRecording() throws RemoteException;

    void stopRecording() throws RemoteException;

    void setMaxDuration(int maxDuration) throws RemoteException;

    void setTrackName(int trackId, String name) throws RemoteException;

    String getCurrentFileName() throws RemoteException;

    void setSampleRate(int val) throws RemoteException;

    void setQuality(int value) throws RemoteException;

    boolean isRecording() throws RemoteException;

    String getRecordingPath() throws RemoteException;

    int getPosition() throws RemoteException;

    int getMaxAmplitude() throws RemoteException;

    int getDuration() throws RemoteException;

    void saveFileInfo(String fileName, String filePath) throws RemoteException;

    abstract class Stub extends Binder implements RecordService2 {
        private static final String DESCRIPTOR = "app.ipc.RecordService2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service's binder object itself, or null for a null binder or one that does
         * not carry this interface.
         */
        public static RecordService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RecordService2) {
                return (RecordService2) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
