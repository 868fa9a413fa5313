package installations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.f_2;

import org.junit.Test;

public class InstallationsApiTest {
    @Test
    public void callersGetTheIdAndTokenAsTasks() {
        f_2 token = new f_2() {};
        InstallationsApi api = new InstallationsApi() {
            @Override
            public Task<String> getId() {
                return Tasks.forResult("fid1");
            }

            @Override
            public Task<f_2> getToken(boolean forceRefresh) {
                return Tasks.forResult(token);
            }
        };

        assertEquals("fid1", api.getId().getResult());
        assertSame(token, api.getToken(false).getResult());
    }
}
