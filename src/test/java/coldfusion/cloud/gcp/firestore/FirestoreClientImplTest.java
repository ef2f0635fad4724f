package coldfusion.cloud.gcp.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentChange;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentSnapshot;
import coldfusion.cloud.gcp.firestore.impl.FirestoreQuerySnapshot;
import coldfusion.runtime.Array;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;

import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.StatusCode;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import localfirestore.FirestoreServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The document, collection and query jobs, through the client that the host gets from
 * FirestoreServiceImpl, against the Firestore server stand-in.
 */
class FirestoreClientImplTest {

    private static FirestoreClient client;

    @BeforeAll
    static void connect() throws Exception {
        Struct config = new Struct();
        config.put("emulatorHost", "localhost:" + FirestoreServer.start(0));
        String credentialFile = Paths.get(FirestoreClientImplTest.class.getResource("/authorized_user.json").toURI()).toString();
        FirestoreServiceImpl service = new FirestoreServiceImpl();
        client = (FirestoreClient) service.getFirestoreProducer()
                .getServiceHandle(new GCPCredential("test-project", credentialFile), service.getFirestoreConfig(config));
    }

    private static Struct data(Object... keysAndValues) {
        Struct data = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private static Array array(Object... values) {
        Array array = new Array();
        for (Object value : values) {
            array.addElement(value);
        }
        return array;
    }

    private static FirestoreDocumentSnapshot read(FirestoreDocumentReference document) {
        return (FirestoreDocumentSnapshot) document.getDocument().get();
    }

    private static List<String> ids(FirestoreQuery query) {
        List<String> ids = new ArrayList<>();
        ((FirestoreQuerySnapshot) query.runQuery().get()).getDocuments()
                .forEach(document -> ids.add(((FirestoreDocumentSnapshot) document).getId()));
        return ids;
    }

    private static void assertRefused(String message, Executable call) {
        assertEquals(message, assertThrows(GCPFirestoreException.class, call).getMessage());
    }

    @Test
    void referencesNavigateDocumentsAndCollections() {
        FirestoreDocumentReference document = client.document("refs/alpha");
        assertEquals("alpha", document.getId());
        assertEquals("refs/alpha", document.getPath());
        assertEquals("refs", document.getParent().getPath());

        FirestoreCollectionReference items = document.collection("items");
        assertEquals("items", items.getId());
        assertEquals("refs/alpha/items", items.getPath());
        assertEquals("refs/alpha", items.getParent().getPath());
        assertEquals("refs/alpha/items/beta", items.document("beta").getPath());
        assertEquals(20, client.collection("refs").document().getId().length());
        assertEquals("refs", client.collection("refs").getPath());

        assertRefused("The document path cannot be null or empty.", () -> client.document(""));
    }

    @Test
    void writesReturnUpdateTimesAndKeepTheirPreconditions() {
        FirestoreDocumentReference ada = client.document("writes/ada");
        OleDateTime created = (OleDateTime) ada.create(data("name", "Ada", "born", 1815)).get();
        assertSameTime(created, read(ada).getCreateTime());
        assertStatus(StatusCode.Code.ALREADY_EXISTS, () -> ada.create(data("name", "Other")).get());

        ada.set(data("city", "London"), true).get();
        assertEquals(data("name", "Ada", "born", 1815L, "city", "London"), read(ada).getData());
        OleDateTime replaced = (OleDateTime) ada.set(data("name", "Ada Lovelace")).get();
        FirestoreDocumentSnapshot snapshot = read(ada);
        assertEquals(data("name", "Ada Lovelace"), snapshot.getData());
        assertSameTime(replaced, snapshot.getUpdateTime());
        assertSameTime(created, snapshot.getCreateTime());

        OleDateTime updated = (OleDateTime) ada.update(data("born", 1815)).get();
        assertEquals(data("name", "Ada Lovelace", "born", 1815L), read(ada).getData());
        assertStatus(StatusCode.Code.NOT_FOUND, () -> client.document("writes/nobody").update(data("born", 1)).get());
        assertStatus(StatusCode.Code.FAILED_PRECONDITION, () -> ada.update(data("born", 1816), created).get());
        OleDateTime preconditioned = (OleDateTime) ada.update(data("born", 1816), updated).get();
        assertStatus(StatusCode.Code.FAILED_PRECONDITION, () -> ada.delete(updated).get());
        assertEquals(1816L, read(ada).getData().get("born"));
        ada.delete(preconditioned).get();
        assertFalse(read(ada).exists().booleanValue());

        FirestoreDocumentReference added = (FirestoreDocumentReference) client.collection("writes").add(data("name", "Grace")).get();
        assertEquals(20, added.getId().length());
        assertEquals(data("name", "Grace"), read(added).getData());
        assertNotNull(added.delete().get());
        assertFalse(read(added).exists().booleanValue());
        assertRefused("The document data given to set cannot be null.", () -> ada.set(null));
    }

    @Test
    void readsGiveSnapshotsWithHostTypes() {
        FirestoreDocumentReference tokyo = client.document("reads/tokyo");
        tokyo.set(data("name", "Tokyo", "population", 9000000, "wards", array("Chiyoda", "Minato"),
                "location", data("country", "Japan", "region", "Kanto"))).get();

        FirestoreDocumentSnapshot snapshot = read(tokyo);
        assertEquals("tokyo", snapshot.getId());
        assertEquals("reads/tokyo", snapshot.getPath());
        assertTrue(snapshot.exists().booleanValue());
        assertNotNull(snapshot.getReadTime());
        assertEquals(List.of("location", "name", "population", "wards"), new ArrayList<>(snapshot.getData().keySet()));
        assertEquals(9000000L, snapshot.getData().get("population"));
        assertEquals(array("Chiyoda", "Minato"), snapshot.getData().get("wards"));
        assertInstanceOf(Array.class, snapshot.getData().get("wards"));
        assertInstanceOf(CaseSensitiveStruct.class, snapshot.getData().get("location"));
        assertEquals("Kanto", ((CaseSensitiveStruct) snapshot.getData().get("location")).get("region"));

        FirestoreDocumentSnapshot masked = (FirestoreDocumentSnapshot) tokyo.getDocument(array("name", "location.country")).get();
        assertEquals(data("name", "Tokyo", "location", data("country", "Japan")), masked.getData());

        FirestoreDocumentSnapshot missing = read(client.document("reads/atlantis"));
        assertEquals("atlantis", missing.getId());
        assertFalse(missing.exists().booleanValue());
        assertNull(missing.getData());
        assertNull(missing.getUpdateTime());
        assertRefused("The array of fields to return cannot be null.", () -> tokyo.getDocument(null));
    }

    @Test
    void getAllKeepsTheGivenOrder() {
        FirestoreDocumentReference first = client.document("batchread/first");
        FirestoreDocumentReference second = client.document("batchread/second");
        first.set(data("rank", 1, "label", "one")).get();
        second.set(data("rank", 2, "label", "two")).get();

        List<?> snapshots = (List<?>) client.getAll(array(second, client.document("batchread/none"), first)).get();
        assertEquals(List.of("second", "none", "first"), snapshotIds(snapshots));
        assertFalse(((FirestoreDocumentSnapshot) snapshots.get(1)).exists().booleanValue());
        assertEquals(data("rank", 2L, "label", "two"), ((FirestoreDocumentSnapshot) snapshots.get(0)).getData());

        List<?> masked = (List<?>) client.getAll(array(first, second), array("label")).get();
        assertEquals(data("label", "one"), ((FirestoreDocumentSnapshot) masked.get(0)).getData());
        assertEquals(data("label", "two"), ((FirestoreDocumentSnapshot) masked.get(1)).getData());

        GCPFirestoreException refused = assertThrows(GCPFirestoreException.class, () -> client.getAll(array(first, "batchread/second")));
        assertTrue(refused.getMessage().contains("index 1"), refused.getMessage());
    }

    @Test
    void listingFindsCollectionsAndDocuments() {
        FirestoreCollectionReference shelves = client.collection("library");
        shelves.document("fiction").set(data("floor", 1)).get();
        shelves.document("science").collection("physics").document("optics").set(data("floor", 2)).get();
        shelves.document("science").collection("biology").document("botany").set(data("floor", 3)).get();

        assertTrue(paths(client.listCollections()).contains("library"));
        assertEquals(List.of("library/science/biology", "library/science/physics"),
                paths(shelves.document("science").listCollections()));
        assertEquals(List.of(), paths(shelves.document("fiction").listCollections()));
        assertEquals(List.of("library/fiction", "library/science"), paths(shelves.listDocuments()));
    }

    private static FirestoreCollectionReference cities() {
        FirestoreCollectionReference cities = client.collection("cities");
        cities.document("SF").set(data("name", "San Francisco", "state", "CA", "population", 860000, "regions", array("west", "norcal"))).get();
        cities.document("LA").set(data("name", "Los Angeles", "state", "CA", "population", 3900000, "regions", array("west", "socal"))).get();
        cities.document("DC").set(data("name", "Washington", "state", "DC", "population", 680000, "regions", array("east"))).get();
        cities.document("TOK").set(data("name", "Tokyo", "state", "JP", "population", 9000000.5, "regions", array("kanto"))).get();
        cities.document("BJ").set(data("name", "Beijing", "state", null, "population", 21500000, "regions", array("hebei"))).get();
        return cities;
    }

    @Test
    void whereFiltersSelectTheMatchingDocuments() {
        FirestoreCollectionReference cities = cities();
        assertEquals(List.of("LA", "SF"), ids(cities.whereEqualTo("state", "CA")));
        assertEquals(List.of("DC", "TOK"), ids(cities.whereNotEqualTo("state", "CA")));
        assertEquals(List.of("DC", "SF"), ids(cities.whereLessThan("population", 3900000)));
        assertEquals(List.of("DC", "SF", "LA"), ids(cities.whereLessThanOrEqualTo("population", 3900000)));
        assertEquals(List.of("TOK", "BJ"), ids(cities.whereGreaterThan("population", 3900000)));
        assertEquals(List.of("LA", "TOK", "BJ"), ids(cities.whereGreaterThanOrEqualTo("population", 3900000.0)));
        assertEquals(List.of("LA", "SF"), ids(cities.whereArrayContains("regions", "west")));
        assertEquals(List.of("DC", "TOK"), ids(cities.whereArrayContainsAny("regions", array("east", "kanto"))));
        assertEquals(List.of("DC", "TOK"), ids(cities.whereIn("state", array("DC", "JP"))));
        assertEquals(List.of("DC", "TOK"), ids(cities.whereNotIn("state", array("CA"))));

        FirestoreQuerySnapshot selected = (FirestoreQuerySnapshot) cities.whereEqualTo("state", "DC").select("name").runQuery().get();
        assertEquals(data("name", "Washington"), ((FirestoreDocumentSnapshot) selected.getDocuments().get(0)).getData());
        assertRefused("The field path cannot be null or empty.", () -> cities.whereEqualTo("", "CA"));
    }
    @Test
    void ordersCursorsAndLimitsShapeTheResults() {
        FirestoreQuery byPopulation = cities().orderBy("population");
        assertEquals(List.of("DC", "SF", "LA", "TOK", "BJ"), ids(byPopulation));
        assertEquals(List.of("DC", "SF", "LA", "TOK", "BJ"), ids(client.collection("cities").orderBy("population", "asc")));
        assertEquals(List.of("BJ", "TOK", "LA", "SF", "DC"), ids(client.collection("cities").orderBy("population", "desc")));
        assertEquals(List.of("BJ", "TOK", "LA", "SF", "DC"), ids(client.collection("cities").orderBy("population", "Descending")));
        assertThrows(GCPFirestoreException.class, () -> client.collection("cities").orderBy("population", "upward"));

        assertEquals(List.of("SF", "LA", "TOK", "BJ"), ids(byPopulation.startAt(array(860000))));
        assertEquals(List.of("LA", "TOK", "BJ"), ids(byPopulation.startAfter(array(860000))));
        assertEquals(List.of("DC", "SF", "LA"), ids(byPopulation.endAt(array(3900000))));
        assertEquals(List.of("DC", "SF"), ids(byPopulation.endBefore(array(3900000))));
        FirestoreDocumentSnapshot la = read(client.document("cities/LA"));
        assertEquals(List.of("TOK", "BJ"), ids(byPopulation.startAfter(la)));
        assertEquals(List.of("BJ", "TOK"), ids(client.collection("cities").orderBy("population", "desc").endBefore(la)));
        assertRefused("The value given to startAt must be an array of field values or a document snapshot.",
                () -> byPopulation.startAt(860000));

        assertEquals(List.of("DC", "SF"), ids(byPopulation.limit(2)));
        assertEquals(List.of("TOK", "BJ"), ids(byPopulation.limitToLast(2)));
        assertEquals(List.of("TOK", "BJ"), ids(byPopulation.offset(3)));

        FirestoreQuery query = byPopulation.whereGreaterThan("population", 700000);
        FirestoreQuerySnapshot snapshot = (FirestoreQuerySnapshot) query.runQuery().get();
        assertEquals(4, snapshot.size());
        assertNotNull(snapshot.getReadTime());
        assertEquals(query, snapshot.getQuery());
        assertEquals(4, snapshot.getDocumentChanges().size());
        FirestoreDocumentChange change = (FirestoreDocumentChange) snapshot.getDocumentChanges().get(0);
        assertEquals("ADDED", change.getType());
        assertEquals("SF", change.getDocument().getId());
    }

    @Test
    void collectionGroupsSpanEveryDepth() {
        client.document("landmarks/eiffel").set(data("city", "Paris", "height", 330)).get();
        client.document("countries/uk/landmarks/bigben").set(data("city", "London", "height", 96)).get();
        client.document("countries/uk/cities/london/landmarks/shard").set(data("city", "London", "height", 310)).get();
        client.document("countries/uk/monuments/stonehenge").set(data("city", "Amesbury", "height", 7)).get();

        assertEquals(List.of("bigben", "shard", "eiffel"), ids(client.collectionGroup("landmarks").orderBy("city")
                .orderBy("height")));
        assertEquals(List.of("shard", "eiffel"), ids(client.collectionGroup("landmarks").whereGreaterThan("height", 100)
                .orderBy("height")));
        assertRefused("The collection group id cannot be null or empty.", () -> client.collectionGroup(""));
    }

    private static void assertSameTime(OleDateTime expected, OleDateTime actual) {
        assertEquals(expected.getTime(), actual.getTime());
        assertEquals(expected.getNanos(), actual.getNanos());
    }

    private static void assertStatus(StatusCode.Code code, Executable call) {
        assertEquals(code, assertThrows(ApiException.class, call).getStatusCode().getCode());
    }

    private static List<String> snapshotIds(List<?> snapshots) {
        List<String> ids = new ArrayList<>();
        snapshots.forEach(snapshot -> ids.add(((FirestoreDocumentSnapshot) snapshot).getId()));
        return ids;
    }

    private static List<String> paths(Array references) {
        List<String> paths = new ArrayList<>();
        references.forEach(reference -> paths.add(reference instanceof FirestoreDocumentReference
                ? ((FirestoreDocumentReference) reference).getPath() : ((FirestoreCollectionReference) reference).getPath()));
        return paths;
    }
}
