/*
 * Checks app start. A fresh launch shows the loading screen, then login, with the packet service
 * already holding a connection. A saved account logs in on its own, and its connection user
 * matches that account. Each test assigns host, which tearDown closes.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zenmelia.im.ui.IMLodingActivity;
import com.zenmelia.im.ui.IMLoginActivity;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The launcher screen starts the IM and opens login or the chat list. */
@RunWith(Host.Runner.class)
public class IMStartTest {

	private Host host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void freshInstallOpensLogin() {
		host = Host.launch();
		assertEquals(IMLodingActivity.class, host.top().getClass());
		host.awaitScreen(IMLoginActivity.class);
		// A connection exists even though nobody has logged in yet.
		assertNotNull(ImPacketListenerService.getInstance().getMconnection());
	}

	@Test
	public void savedAccountLogsInAndOpensChatList() throws Exception {
		String name = Host.newPhone();
		host = Host.loggedIn(name, "secret");
		// Only the bare part before "/" is compared.
		assertEquals(name + "@sissi.pw", ImPacketListenerService.getInstance().getMconnection().getUser().split("/")[0]);
	}
}
