/*
 * Calls NetManager against the test server and checks which callback each answer reaches. Result
 * 200 hands its data to onSuccess, while other results go to onFail with the server's code and
 * message. A repeated sign call is accepted as success, and a stopped server gives the network
 * error code and message.
 */
package com.jalrirel.xms.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrirel.xms.AppTest;
import com.jalrirel.xms.SysConstants;

import org.json.JSONObject;
import org.junit.Test;

/** NetManager's result rules, through the real NetConnection and the stand-in server. */
public class NetManagerTest extends AppTest {

    /** What a callback was given: data on success, or the code and message on failure. */
    static class Reply implements NetManager.Callback {
        String data;
        Integer code;
        String msg;

        @Override
        public void onSuccess(String aData) {
            data = aData;
        }

        @Override
        public void onFail(int aResult, String aMsg) {
            code = aResult;
            msg = aMsg;
        }

        Reply await() {
            // Returns once either callback has run, or fails on waitFor's timeout.
            waitFor(() -> data != null || code != null);
            return this;
        }
    }

    @Test
    public void result200GivesTheDataToOnSuccess() throws Exception {
        Reply reply = new Reply();
        NetManager.checkVersion(reply);
        assertTrue(new JSONObject(reply.await().data).has("version_code"));
    }

    @Test
    public void anotherResultGoesToOnFailWithTheServersMessage() {
        Reply reply = new Reply();
        // A wrong password comes back on onFail with 400 and the server's own message.
        NetManager.login("13900000000", "wrong", reply);
        reply.await();
        assertEquals(Integer.valueOf(400), reply.code);
        assertEquals("手机号或密码错误", reply.msg);

        Reply noToken = new Reply();
        NetManager.getMyInfo(noToken);
        assertEquals(Integer.valueOf(401), noToken.await().code);
    }

    @Test
    public void signAcceptsItsRepeatedResult201AsSuccess() {
        // newUser registers and logs in, so both sign calls run for one fresh user.
        newUser();
        Reply first = new Reply();
        NetManager.sign(first);
        first.await();
        Reply again = new Reply();
        NetManager.sign(again);
        // The repeat must reach onSuccess with data and never onFail.
        assertTrue(again.await().data != null && again.code == null);
    }

    @Test
    public void aNetworkFailureIsReportedWithTheNetErrorCode() {
        // The server is stopped for the lambda and started again afterwards, even when an
        // assertion fails.
        offline(() -> {
            Reply reply = new Reply();
            NetManager.checkVersion(reply);
            reply.await();
            assertEquals(Integer.valueOf(SysConstants.ERROR_NET), reply.code);
            assertEquals(SysConstants.ERROR_NET_MSG, reply.msg);
        });
    }
}
