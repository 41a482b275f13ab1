package com.callevex.moyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.comment.UserSession;
import app.model.UserInfo;
import standin.StandInServer;

public class LoginJobTest extends AppTestBase {
    @Test
    public void guestLoginReachesTheMainScreenAsANewServerUser() {
        IslandActivity island = loginAsGuest();
        UserInfo user = UserSession.getInstance().getCurrentUser();
        StandInServer.User stored = server.users.get(user.getUid());
        assertNotNull(stored);
        assertEquals(stored.nickname, user.getNickname());
        assertTrue(island.findViewById(R.id.fragment_home).isShown());
    }
}
