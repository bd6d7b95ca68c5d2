package com.dradaza.manager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTest {
    @Test
    public void loginLandsOnDashboard() {
        Dashboard dashboard = loginAsAuditor();
        assertEquals("3f9a1c7e52b04d18", App.sUser);
    }
}
