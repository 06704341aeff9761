package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The board catalogue, read once from the boards.txt resource: one board a line, its name, tested
 * or untested, then its StdPeriph and HAL firmware packages ("-" where it has none).
 */
public class MCUIdeResources {

	private static MCUIdeResources instance;

	private final Map<String, Board> boards = new LinkedHashMap<String, Board>();

	private MCUIdeResources() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				MCUIdeResources.class.getResourceAsStream("/boards.txt"), StandardCharsets.UTF_8))) { //$NON-NLS-1$
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split("\\s+"); //$NON-NLS-1$
				if (fields.length == 4 && !fields[0].startsWith("#")) { //$NON-NLS-1$
					boards.put(fields[0], new Board(fields[1].equals("tested"), //$NON-NLS-1$
							packageName(fields[2]), packageName(fields[3])));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String packageName(String field) {
		return field.equals("-") ? null : field; //$NON-NLS-1$
	}

	public static synchronized MCUIdeResources getInstance() {
		if (instance == null) {
			instance = new MCUIdeResources();
		}
		return instance;
	}

	public Board getBoard(String name) {
		return name == null ? null : boards.get(name);
	}

	public Set<String> getBoardNames() {
		return boards.keySet();
	}
}
