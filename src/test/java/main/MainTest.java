/*
 * Runs Main end to end on an OSM file and checks the two SQL files it writes to the working
 * directory: nodeerstellen.sql with the table definition and nodefuellen.sql with the inserts. The
 * sample path comes from the system property sample.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainTest {

	private static final String GEOMETRY_COLUMNS = "INSERT INTO geometry_columns (f_table_catalog, f_table_schema, f_table_name, f_geometry_column, coord_dimension, srid, type) values ('\"', 'public', 'nodes', 'the_geom', '2', '4326', 'POINT');";
	/**
	 * Group 1 is the column list, 2 the id, 3 the values, and 4 and 5 the point's longitude and
	 * latitude; every insert must end with "); " and a trailing space.
	 */
	private static final Pattern INSERT = Pattern.compile("INSERT INTO nodes \\(id, (.*?), the_geom\\) values\\((\\d+), (.*?), GeomfromEWKT\\('SRID=4326; POINT \\((\\S+) (\\S+)\\)'\\)\\); ");

	// Main keeps its state in static fields that one run fills; each test is a fresh run.
	@BeforeEach
	void frischerLauf() {
		Main.NodeList.clear();
		Main.StringList.clear();
		Main.tabellefuellennodes = "";
	}

	@Test
	void beispielWirdZuTabelleUndInserts() throws Exception {
		Main.main(new String[] { System.getProperty("sample") });

		assertEquals("create table nodes (\"id\" bigint, \"the_geom\" geometry, \"amenity\" text, \"highway\" text, \"name\" text, \"tourism\" text); ALTER TABLE nodes add primary key (id);" + GEOMETRY_COLUMNS,
				Files.readString(Path.of("nodeerstellen.sql")));

		String fuellen = Files.readString(Path.of("nodefuellen.sql"));
		Matcher m = INSERT.matcher(fuellen);
		Map<String, Map<String, String>> werte = new HashMap<>();
		Map<String, String> punkte = new HashMap<>();
		int ende = 0;
		// Each match must start where the last one ended, so no stray text between inserts goes
		// unnoticed.
		while (m.find() && m.start() == ende) {
			// Columns are split on " , " but values on ", ", so trim strips what is left around
			// column names.
			List<String> spalten = List.of(m.group(1).split(" , "));
			List<String> values = List.of(m.group(3).split(", "));
			assertEquals(spalten.size(), values.size());
			Map<String, String> zeile = new HashMap<>();
			for (int i = 0; i < spalten.size(); i++) {
				zeile.put(spalten.get(i).trim(), values.get(i));
			}
			werte.put(m.group(2), zeile);
			punkte.put(m.group(2), m.group(4) + " " + m.group(5));
			ende = m.end();
		}
		// Together with the adjacency check, this proves the whole file is nothing but inserts.
		assertEquals(fuellen.length(), ende);
		assertEquals(Map.of(
				"101", Map.of("\"name\"", "'Brandenburger Tor'", "\"tourism\"", "'attraction'"),
				"102", Map.of("\"amenity\"", "'pub'", "\"name\"", "'OBriens'"),
				"11234567890", Map.of("\"name\"", "'Elbphilharmonie'")), werte);
		// Longitude comes before latitude, with seven decimals, e.g. "13.4050000 52.5200000".
		assertEquals(Map.of("101", "13.4050000 52.5200000", "102", "11.5754000 48.1371000", "11234567890", "9.9937000 53.5511000"), punkte);
	}

	@Test
	void dateiOhneTagsGibtNurIdUndGeometrie() throws Exception {
		Path leer = Path.of("leer.osm");
		Files.writeString(leer, "<osm><node id=\"1\" lat=\"52.5\" lon=\"13.4\"/></osm>");

		Main.main(new String[] { leer.toString() });

		// A node without tags yields a table of only id and the_geom, and no insert at all.
		assertEquals("create table nodes (\"id\" bigint, \"the_geom\" geometry); ALTER TABLE nodes add primary key (id); " + GEOMETRY_COLUMNS,
				Files.readString(Path.of("nodeerstellen.sql")));
		assertTrue(Files.readString(Path.of("nodefuellen.sql")).isEmpty());
	}
}
