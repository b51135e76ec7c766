package com.alrotec;

import static org.junit.Assert.assertNotNull;

import com.alrotec.activities.LandingPageActivity;

import org.junit.Test;

public class StartTest extends AppRunner {
	@Test
	public void launcherOpensTheLandingPage() {
		LandingPageActivity landing = start();
		assertNotNull(landing.findViewById(R.id.fragment_container));
	}
}
