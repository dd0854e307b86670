import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class whose tests share one running game, started on fresh records and shown its main menu. */
public abstract class OnOneGame {
	static Emu e;

	@BeforeClass
	public static void start() throws Exception {
		e = Emu.startToMenu();
	}

	@AfterClass
	public static void stop() {
		if (e != null)
			e.stop();
	}
}
