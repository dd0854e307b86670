import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** A test class whose tests share one running game, started on fresh records; each test starts on its main menu. */
public abstract class OnOneGame {
	static Emu e;

	@BeforeClass
	public static void start() throws Exception {
		// One game serves the whole class, so each test sees what the earlier ones left behind.
		e = Emu.startToMenu();
	}

	@Before
	public void mainMenu() throws Exception {
		e.toMainMenuFromAnywhere();
	}

	@AfterClass
	public static void stop() {
		// e is null if the start failed.
		if (e != null)
			e.stop();
	}
}
