/*
 * Every test shares one client, built once against a FirestoreServer on a free local port and
 * reached through FirestoreServiceImpl's producer. Tests write under their own top-level paths,
 * except the "cities" collection, which the cities() helper rewrites with the same five documents
 * each time it is called. The small helpers build host inputs (Struct, Array, one-property
 * TemplateProxy) and turn results into id or path lists so that order is asserted too. Argument
 * checks are expected to throw GCPFirestoreException straight away, before any future exists,
 * while server-side failures are expected as ApiException status codes raised by get().
 */
package coldfusion.cloud.gcp.firestore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;

import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.StatusCode;
import com.google.cloud.firestore.FirestoreException;
import com.google.cloud.firestore.ListenerRegistration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localfirestore.FirestoreServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The document, collection, query, batch, transaction, listener, value conversion and monitoring
 * jobs, through the client that the host gets from
 * FirestoreServiceImpl, against the Firestore server stand-in.
 */
class FirestoreClientImplTest {

    private static FirestoreClient client;

    @BeforeAll
    static void connect() throws Exception {
        Struct config = new Struct();
        config.put("emulatorHost", "localhost:" + FirestoreServer.start(0));
        // The resource URI is turned into a file system path, so this works only while the
        // credential file is a plain file on the test classpath.
        String credentialFile = Paths.get(FirestoreClientImplTest.class.getResource("/authorized_user.json").toURI()).toString();
        FirestoreServiceImpl service = new FirestoreServiceImpl();
        client = (FirestoreClient) service.getFirestoreProducer()
                .getServiceHandle(new GCPCredential("test-project", credentialFile), service.getFirestoreConfig(config));
    }

    /**
     * Arguments alternate key, value: data("a", 1, "b", 2) gives {a: 1, b: 2}. An odd count throws
     * at keysAndValues[i + 1], and a non-String key fails the cast.
     */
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

    /**
     * Gives a component carrying a single property, used where a test passes a component instead
     * of a struct.
     */
    private static TemplateProxy component(String property, Object value) {
        TemplateProxy component = new TemplateProxy();
        component.setProperty(property, value);
        return component;
    }

    private static FirestoreDocumentSnapshot read(FirestoreDocumentReference document) {
        return (FirestoreDocumentSnapshot) document.getDocument().get();
    }

    /**
     * Runs the query and blocks on it; ids keep the server's result order, so the assertions also
     * check ordering.
     */
    private static List<String> ids(FirestoreQuery query) {
        List<String> ids = new ArrayList<>();
        ((FirestoreQuerySnapshot) query.runQuery().get()).getDocuments()
                .forEach(document -> ids.add(((FirestoreDocumentSnapshot) document).getId()));
        return ids;
    }

    /**
     * assertThrows returns the thrown exception, so both its type and its exact message are
     * checked.
     */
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
        // document() with no path creates an automatically generated id, which the test expects to
        // be 20 characters long.
        assertEquals(20, client.collection("refs").document().getId().length());
        assertEquals("refs", client.collection("refs").getPath());

        // An empty path is rejected when the reference is built, with no call to get().
        assertRefused("The document path cannot be null or empty.", () -> client.document(""));
    }

    @Test
    void writesReturnUpdateTimesAndKeepTheirPreconditions() {
        FirestoreDocumentReference ada = client.document("writes/ada");
        // The time returned by create must match the snapshot's create time.
        OleDateTime created = (OleDateTime) ada.create(data("name", "Ada", "born", 1815)).get();
        assertSameTime(created, read(ada).getCreateTime());
        // Creating an existing document fails on the server, so the error only shows up when get()
        // is called.
        assertStatus(StatusCode.Code.ALREADY_EXISTS, () -> ada.create(data("name", "Other")).get());

        // With merge true, name and born stay and city is added; born was written as an int and
        // comes back as 1815L.
        ada.set(data("city", "London"), true).get();
        assertEquals(data("name", "Ada", "born", 1815L, "city", "London"), read(ada).getData());
        // Without merge the document is replaced, so born and city disappear; the create time read
        // below stays the one from the first create.
        OleDateTime replaced = (OleDateTime) ada.set(data("name", "Ada Lovelace")).get();
        FirestoreDocumentSnapshot snapshot = read(ada);
        assertEquals(data("name", "Ada Lovelace"), snapshot.getData());
        assertSameTime(replaced, snapshot.getUpdateTime());
        assertSameTime(created, snapshot.getCreateTime());

        OleDateTime updated = (OleDateTime) ada.update(data("born", 1815)).get();
        assertEquals(data("name", "Ada Lovelace", "born", 1815L), read(ada).getData());
        assertStatus(StatusCode.Code.NOT_FOUND, () -> client.document("writes/nobody").update(data("born", 1)).get());
        // The precondition passes the create time, which no longer matches the last update time
        // after the set and update above, so the server refuses.
        assertStatus(StatusCode.Code.FAILED_PRECONDITION, () -> ada.update(data("born", 1816), created).get());
        // Passes the current update time, so the write goes through; the new time it returns
        // becomes the precondition for the delete below.
        OleDateTime preconditioned = (OleDateTime) ada.update(data("born", 1816), updated).get();
        assertStatus(StatusCode.Code.FAILED_PRECONDITION, () -> ada.delete(updated).get());
        assertEquals(1816L, read(ada).getData().get("born"));
        ada.delete(preconditioned).get();
        assertFalse(read(ada).exists().booleanValue());

        // add generates the id and returns the new reference through the future.
        FirestoreDocumentReference added = (FirestoreDocumentReference) client.collection("writes").add(data("name", "Grace")).get();
        assertEquals(20, added.getId().length());
        assertEquals(data("name", "Grace"), read(added).getData());
        assertNotNull(added.delete().get());
        assertFalse(read(added).exists().booleanValue());
        // A null data struct is refused synchronously, before any request.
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
        // The keys are expected in alphabetical order, not in the order they were written.
        assertEquals(List.of("location", "name", "population", "wards"), new ArrayList<>(snapshot.getData().keySet()));
        assertEquals(9000000L, snapshot.getData().get("population"));
        assertEquals(array("Chiyoda", "Minato"), snapshot.getData().get("wards"));
        assertInstanceOf(Array.class, snapshot.getData().get("wards"));
        assertInstanceOf(CaseSensitiveStruct.class, snapshot.getData().get("location"));
        assertEquals("Kanto", ((CaseSensitiveStruct) snapshot.getData().get("location")).get("region"));

        // Dotted paths in the mask pick nested fields, so location keeps only country.
        FirestoreDocumentSnapshot masked = (FirestoreDocumentSnapshot) tokyo.getDocument(array("name", "location.country")).get();
        assertEquals(data("name", "Tokyo", "location", data("country", "Japan")), masked.getData());

        // A missing document still gives a snapshot with its id, but exists() is false and both
        // the data and the update time are null.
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

        // Results come back in the order the references were given, including a snapshot for the
        // missing document in the middle.
        List<?> snapshots = (List<?>) client.getAll(array(second, client.document("batchread/none"), first)).get();
        assertEquals(List.of("second", "none", "first"), snapshotIds(snapshots));
        assertFalse(((FirestoreDocumentSnapshot) snapshots.get(1)).exists().booleanValue());
        assertEquals(data("rank", 2L, "label", "two"), ((FirestoreDocumentSnapshot) snapshots.get(0)).getData());

        // The field mask applies to every returned snapshot.
        List<?> masked = (List<?>) client.getAll(array(first, second), array("label")).get();
        assertEquals(data("label", "one"), ((FirestoreDocumentSnapshot) masked.get(0)).getData());
        assertEquals(data("label", "two"), ((FirestoreDocumentSnapshot) masked.get(1)).getData());

        // A path string is not a document reference; the error names index 1, the position of the
        // bad element.
        GCPFirestoreException refused = assertThrows(GCPFirestoreException.class, () -> client.getAll(array(first, "batchread/second")));
        assertTrue(refused.getMessage().contains("index 1"), refused.getMessage());
    }

    @Test
    void listingFindsCollectionsAndDocuments() {
        FirestoreCollectionReference shelves = client.collection("library");
        shelves.document("fiction").set(data("floor", 1)).get();
        shelves.document("science").collection("physics").document("optics").set(data("floor", 2)).get();
        shelves.document("science").collection("biology").document("botany").set(data("floor", 3)).get();

        // contains rather than equals, because other tests also create top-level collections.
        assertTrue(paths(client.listCollections()).contains("library"));
        assertEquals(List.of("library/science/biology", "library/science/physics"),
                paths(shelves.document("science").listCollections()));
        assertEquals(List.of(), paths(shelves.document("fiction").listCollections()));
        // science was never written itself, yet it is listed because it has subcollections.
        assertEquals(List.of("library/fiction", "library/science"), paths(shelves.listDocuments()));
    }

    /**
     * Population types are mixed on purpose: TOK is a double (9000000.5) and BJ has a null state,
     * which the filter and order tests depend on.
     */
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
        // Both CA cities match; they are expected in document-id order, LA before SF.
        assertEquals(List.of("LA", "SF"), ids(cities.whereEqualTo("state", "CA")));
        // BJ, whose state is null, is excluded along with the CA cities.
        assertEquals(List.of("DC", "TOK"), ids(cities.whereNotEqualTo("state", "CA")));
        // Results of the population range filter are expected ordered by population: DC 680000,
        // then SF 860000.
        assertEquals(List.of("DC", "SF"), ids(cities.whereLessThan("population", 3900000)));
        assertEquals(List.of("DC", "SF", "LA"), ids(cities.whereLessThanOrEqualTo("population", 3900000)));
        assertEquals(List.of("TOK", "BJ"), ids(cities.whereGreaterThan("population", 3900000)));
        // The double 3900000.0 compares equal to LA's integer 3900000, so LA is included.
        assertEquals(List.of("LA", "TOK", "BJ"), ids(cities.whereGreaterThanOrEqualTo("population", 3900000.0)));
        assertEquals(List.of("LA", "SF"), ids(cities.whereArrayContains("regions", "west")));
        assertEquals(List.of("DC", "TOK"), ids(cities.whereArrayContainsAny("regions", array("east", "kanto"))));
        assertEquals(List.of("DC", "TOK"), ids(cities.whereIn("state", array("DC", "JP"))));
        // As with the not-equal filter, BJ's null state keeps it out of the not-in result.
        assertEquals(List.of("DC", "TOK"), ids(cities.whereNotIn("state", array("CA"))));

        // select projects the results so only name is returned.
        FirestoreQuerySnapshot selected = (FirestoreQuerySnapshot) cities.whereEqualTo("state", "DC").select("name").runQuery().get();
        assertEquals(data("name", "Washington"), ((FirestoreDocumentSnapshot) selected.getDocuments().get(0)).getData());
        assertRefused("The field path cannot be null or empty.", () -> cities.whereEqualTo("", "CA"));
    }
    @Test
    void ordersCursorsAndLimitsShapeTheResults() {
        // Ascending population gives DC 680000, SF 860000, LA 3900000, TOK 9000000.5, BJ 21500000.
        // byPopulation is reused below, and each call on it returns a new query and leaves it
        // unchanged.
        FirestoreQuery byPopulation = cities().orderBy("population");
        assertEquals(List.of("DC", "SF", "LA", "TOK", "BJ"), ids(byPopulation));
        assertEquals(List.of("DC", "SF", "LA", "TOK", "BJ"), ids(client.collection("cities").orderBy("population", "asc")));
        assertEquals(List.of("BJ", "TOK", "LA", "SF", "DC"), ids(client.collection("cities").orderBy("population", "desc")));
        // Direction strings are matched case-insensitively, so "Descending" works, while "upward"
        // is refused on the next line.
        assertEquals(List.of("BJ", "TOK", "LA", "SF", "DC"), ids(client.collection("cities").orderBy("population", "Descending")));
        assertThrows(GCPFirestoreException.class, () -> client.collection("cities").orderBy("population", "upward"));

        // startAt includes the cursor value 860000 (SF); startAfter on the next line excludes it.
        assertEquals(List.of("SF", "LA", "TOK", "BJ"), ids(byPopulation.startAt(array(860000))));
        assertEquals(List.of("LA", "TOK", "BJ"), ids(byPopulation.startAfter(array(860000))));
        // endAt includes LA at 3900000; endBefore excludes it.
        assertEquals(List.of("DC", "SF", "LA"), ids(byPopulation.endAt(array(3900000))));
        assertEquals(List.of("DC", "SF"), ids(byPopulation.endBefore(array(3900000))));
        FirestoreDocumentSnapshot la = read(client.document("cities/LA"));
        // A snapshot used as a cursor contributes its population of 3900000, so results start
        // after LA.
        assertEquals(List.of("TOK", "BJ"), ids(byPopulation.startAfter(la)));
        // In descending order BJ and TOK come before LA, so endBefore LA leaves just those two.
        assertEquals(List.of("BJ", "TOK"), ids(client.collection("cities").orderBy("population", "desc").endBefore(la)));
        // A bare number is refused; cursors must be an array of values or a snapshot.
        assertRefused("The value given to startAt must be an array of field values or a document snapshot.",
                () -> byPopulation.startAt(860000));

        assertEquals(List.of("DC", "SF"), ids(byPopulation.limit(2)));
        // limitToLast takes the last two, TOK and BJ, but keeps ascending order; offset(3) skips
        // DC, SF and LA.
        assertEquals(List.of("TOK", "BJ"), ids(byPopulation.limitToLast(2)));
        assertEquals(List.of("TOK", "BJ"), ids(byPopulation.offset(3)));

        // The filter drops only DC at 680000, leaving 4 documents starting with SF.
        FirestoreQuery query = byPopulation.whereGreaterThan("population", 700000);
        FirestoreQuerySnapshot snapshot = (FirestoreQuerySnapshot) query.runQuery().get();
        assertEquals(4, snapshot.size());
        assertNotNull(snapshot.getReadTime());
        assertEquals(query, snapshot.getQuery());
        // On a first run every result is reported as an ADDED change.
        assertEquals(4, snapshot.getDocumentChanges().size());
        FirestoreDocumentChange change = (FirestoreDocumentChange) snapshot.getDocumentChanges().get(0);
        assertEquals("ADDED", change.getType());
        assertEquals("SF", change.getDocument().getId());
    }

    @Test
    void collectionGroupsSpanEveryDepth() {
        // Landmarks sit at three depths; stonehenge is under monuments, so the group must leave it
        // out.
        client.document("landmarks/eiffel").set(data("city", "Paris", "height", 330)).get();
        client.document("countries/uk/landmarks/bigben").set(data("city", "London", "height", 96)).get();
        client.document("countries/uk/cities/london/landmarks/shard").set(data("city", "London", "height", 310)).get();
        client.document("countries/uk/monuments/stonehenge").set(data("city", "Amesbury", "height", 7)).get();

        // Ordering by city then height gives London 96 (bigben), London 310 (shard), then Paris
        // (eiffel).
        assertEquals(List.of("bigben", "shard", "eiffel"), ids(client.collectionGroup("landmarks").orderBy("city")
                .orderBy("height")));
        // Heights above 100 are shard 310 and eiffel 330, so bigben at 96 drops out.
        assertEquals(List.of("shard", "eiffel"), ids(client.collectionGroup("landmarks").whereGreaterThan("height", 100)
                .orderBy("height")));
        assertRefused("The collection group id cannot be null or empty.", () -> client.collectionGroup(""));
    }

    @Test
    void writeBatchesCommitAllOrNothing() {
        FirestoreDocumentReference kept = client.document("batches/kept");
        FirestoreDocumentReference made = client.document("batches/made");
        FirestoreDocumentReference whole = client.document("batches/whole");
        FirestoreDocumentReference gone = client.document("batches/gone");
        kept.set(data("n", 1, "tag", "old")).get();
        gone.set(data("n", 0)).get();

        // Writes apply in order, so kept first gets tag "new" merged in, then n is updated to 5 by
        // the component.
        FirestoreWriteBatch batch = client.batch().create(made, data("n", 2)).set(whole, data("n", 3))
                .set(kept, data("tag", "new"), true).update(kept, component("n", new CFInteger(5))).delete(gone);
        assertEquals(5, batch.getMutationSize());
        // One time comes back per write, in the order the writes were added; index 0 belongs to
        // the create of made.
        List<?> times = (List<?>) batch.commit().get();
        assertEquals(5, times.size());
        assertSameTime((OleDateTime) times.get(0), read(made).getUpdateTime());
        assertEquals(data("n", 2L), read(made).getData());
        assertEquals(data("n", 3L), read(whole).getData());
        assertEquals(data("n", 5L, "tag", "new"), read(kept).getData());
        assertFalse(read(gone).exists().booleanValue());

        FirestoreDocumentReference other = client.document("batches/other");
        // create on the existing made fails the whole batch, so the set of other in the same batch
        // is not applied either.
        assertStatus(StatusCode.Code.ALREADY_EXISTS,
                () -> client.batch().set(other, data("n", 1)).create(made, data("n", 9)).commit().get());
        assertFalse(read(other).exists().booleanValue());
        assertEquals(data("n", 2L), read(made).getData());

        assertRefused("The document reference cannot be null.", () -> client.batch().create(null, data("n", 1)));
        assertRefused("The data given to set of the batch cannot be null.", () -> client.batch().set(made, null));
    }

    @Test
    void transactionsRunTheFunctionInTheCallersContext() {
        // The hidden-scope marker on the current FusionContext lets the function check that it
        // sees the caller's context.
        FusionContext context = new FusionContext();
        context.hiddenScope.put("caller", "page one");
        FusionContext.setCurrent(context);
        FirestoreDocumentReference from = client.document("accounts/from");
        FirestoreDocumentReference to = client.document("accounts/to");
        FirestoreDocumentReference log = client.document("accounts/log");
        FirestoreDocumentReference closed = client.document("accounts/closed");
        from.set(data("balance", 100, "owner", "Ann")).get();
        to.set(data("balance", 5, "owner", "Bob")).get();
        closed.set(data("balance", 0)).get();

        List<Object> seen = new ArrayList<>();
        // args[0] is the transaction; all reads happen before any write is queued.
        Object result = client.runTransaction(args -> {
            FirestoreTransaction transaction = (FirestoreTransaction) args[0];
            seen.add(FusionContext.getCurrent().hiddenScope.get("caller"));
            long balance = (Long) ((FirestoreDocumentSnapshot) transaction.getDocument(from).get()).getData().get("balance");
            seen.add(snapshotIds((List<?>) transaction.getAll(array(to, from)).get()));
            seen.add(((FirestoreDocumentSnapshot) ((List<?>) transaction.getAll(array(to), array("owner")).get()).get(0)).getData());
            // Balances above 1 are from (100) and to (5); closed has 0 and log does not exist yet,
            // giving 2.
            seen.add(((FirestoreQuerySnapshot) transaction.runQuery(client.collection("accounts").whereGreaterThan("balance", 1)).get()).size());
            // These four writes are queued and applied only when the function returns, which is
            // why getMutationSize reports 4.
            transaction.update(from, component("balance", new CFLong(balance - 30))).set(to, data("balance", 35), true)
                    .create(log, data("moved", 30)).delete(closed);
            seen.add(transaction.hasTransactionId());
            seen.add(transaction.getMutationSize());
            return "moved 30";
        }).get();

        assertEquals("moved 30", result);
        assertEquals(List.of("page one", List.of("to", "from"), data("owner", "Bob"), 2, true, 4), seen);
        // 100 - 30 = 70, and update leaves owner unchanged; to is merged to 35 and keeps Bob.
        assertEquals(data("balance", 70L, "owner", "Ann"), read(from).getData());
        assertEquals(data("balance", 35L, "owner", "Bob"), read(to).getData());
        assertEquals(data("moved", 30L), read(log).getData());
        assertFalse(read(closed).exists().booleanValue());
        assertRefused("The transaction function cannot be null.", () -> client.runTransaction(null));
    }

    @Test
    void transactionsRetryAsOftenAsAsked() {
        FusionContext.setCurrent(new FusionContext());
        FirestoreDocumentReference counter = client.document("retries/counter");
        counter.set(data("n", 0)).get();
        List<Integer> attempts = new ArrayList<>();
        // On the first attempt the function writes the counter outside the transaction after
        // reading it, so that attempt's commit conflicts and has to be retried.
        UDFMethod contended = args -> {
            FirestoreTransaction transaction = (FirestoreTransaction) args[0];
            long n = (Long) ((FirestoreDocumentSnapshot) transaction.getDocument(counter).get()).getData().get("n");
            attempts.add(attempts.size() + 1);
            if (attempts.size() == 1) {
                counter.set(data("n", 10)).get();
            }
            transaction.update(counter, data("n", n + 1));
            return n + 1;
        };

        // With 1 as the limit the conflicting first attempt is the only one, so the run fails and
        // the counter holds the outside write of 10.
        assertEquals("Transaction was cancelled because of too many retries.",
                assertThrows(FirestoreException.class, () -> client.runTransaction(contended, 1).get()).getMessage());
        assertEquals(data("n", 10L), read(counter).getData());
        attempts.clear();
        // With 2, the second attempt reads 10 and commits 11; attempts records exactly the two
        // tries.
        assertEquals(11L, client.runTransaction(contended, 2).get());
        assertEquals(List.of(1, 2), attempts);
    }

    @Test
    void snapshotListenersReportEachChangeUntilRemoved() throws Exception {
        FusionContext.setCurrent(new FusionContext());
        // Callbacks arrive on other threads, so results are handed over through blocking queues
        // and read with a timeout.
        BlockingQueue<Object> documentSnapshots = new LinkedBlockingQueue<>();
        BlockingQueue<Object> querySnapshots = new LinkedBlockingQueue<>();
        FirestoreDocumentReference one = client.document("watched/one");
        one.set(data("n", 1)).get();

        // The success and error callbacks feed the same queue, so an error item would fail the
        // cast in the assertion that reads it.
        ListenerRegistration documentListener = one.addSnapshotListener(args -> documentSnapshots.add(args[0]), args -> documentSnapshots.add(args[0]));
        ListenerRegistration queryListener = client.collection("watched").whereGreaterThan("n", 0)
                .addSnapshotListener(args -> querySnapshots.add(args[0]), args -> querySnapshots.add(args[0]));
        // The first item on each queue is the initial state, delivered without any write.
        assertEquals(data("n", 1L), ((FirestoreDocumentSnapshot) documentSnapshots.poll(10, TimeUnit.SECONDS)).getData());
        assertEquals(List.of("ADDED one"), changes(querySnapshots.poll(10, TimeUnit.SECONDS)));

        one.update(data("n", 2)).get();
        assertEquals(data("n", 2L), ((FirestoreDocumentSnapshot) documentSnapshots.poll(10, TimeUnit.SECONDS)).getData());
        assertEquals(List.of("MODIFIED one"), changes(querySnapshots.poll(10, TimeUnit.SECONDS)));
        client.document("watched/two").set(data("n", 5)).get();
        assertEquals(List.of("ADDED two"), changes(querySnapshots.poll(10, TimeUnit.SECONDS)));
        // Deleting one gives a non-existing document snapshot, and the query reports REMOVED while
        // two still matches, so its size is 1.
        one.delete().get();
        assertFalse(((FirestoreDocumentSnapshot) documentSnapshots.poll(10, TimeUnit.SECONDS)).exists().booleanValue());
        FirestoreQuerySnapshot afterDelete = (FirestoreQuerySnapshot) querySnapshots.poll(10, TimeUnit.SECONDS);
        assertEquals(List.of("REMOVED one"), changes(afterDelete));
        assertEquals(1, afterDelete.size());

        documentListener.remove();
        queryListener.remove();
        Thread.sleep(500); // remove() closes the listen stream asynchronously
        one.set(data("n", 3)).get();
        // The document queue gets a one-second wait; by then the query queue needs no more
        // waiting, so it is polled with 0.
        assertNull(documentSnapshots.poll(1, TimeUnit.SECONDS));
        assertNull(querySnapshots.poll(0, TimeUnit.SECONDS));
        assertRefused("The success callback of the snapshot listener cannot be null.",
                () -> one.addSnapshotListener(null, args -> null));
    }

    @Test
    void hostValuesConvertBothWays() {
        FirestoreDocumentReference target = client.document("values/target");
        FirestoreDocumentReference typed = client.document("values/typed");
        // Host wrapper types, a date, bytes, a document reference and nested struct/array values
        // are written together to check each conversion.
        typed.set(data("int", new CFInteger(7), "long", new CFLong(8L), "double", new CFDouble(2.5, "2.5"),
                "decimal", new CFBigDecimal(new BigDecimal("1.25")), "flag", new CFBoolean("yes", true),
                "when", new OleDateTime(1700000000L, 123456789), "bytes", new byte[] {1, 2, 3}, "ref", target,
                "nested", data("Inner", array(data("b", new CFInteger(1)), "x")))).get();

        CaseSensitiveStruct values = read(typed).getData();
        // Keys come back in alphabetical order, and the converted data is a CaseSensitiveStruct.
        assertEquals(List.of("bytes", "decimal", "double", "flag", "int", "long", "nested", "ref", "when"), new ArrayList<>(values.keySet()));
        // Both CFInteger and CFLong come back as Long.
        assertEquals(7L, values.get("int"));
        assertEquals(8L, values.get("long"));
        assertEquals(2.5, ((CFDouble) values.get("double")).doubleValue());
        // The decimal comes back as the string "1.25", not as a number.
        assertEquals("1.25", values.get("decimal"));
        assertTrue(((CFBoolean) values.get("flag")).booleanValue());
        assertSameTime(new OleDateTime(1700000000L, 123456789), (OleDateTime) values.get("when"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) values.get("bytes"));
        assertEquals("values/target", ((FirestoreDocumentReference) values.get("ref")).getPath());
        // Conversion recurses through the struct inside the array inside the struct, and keeps the
        // case of the key Inner.
        assertEquals(data("Inner", array(data("b", 1L), "x")), values.get("nested"));
        assertInstanceOf(Array.class, ((CaseSensitiveStruct) values.get("nested")).get("Inner"));

        TemplateProxy component = new TemplateProxy();
        component.setProperty("title", "Engine");
        component.setProperty("pages", new CFInteger(300));
        // A component's properties are stored as the document's fields.
        client.document("values/component").set(component).get();
        assertEquals(data("title", "Engine", "pages", 300L), read(client.document("values/component")).getData());
        // Updating with a component changes only its one property, pages, and title stays.
        client.document("values/component").update(component("pages", new CFInteger(301))).get();
        assertEquals(data("title", "Engine", "pages", 301L), read(client.document("values/component")).getData());

        assertRefused("A collection reference cannot be stored as a field value; use a document reference.",
                () -> typed.set(data("where", client.collection("values"))));
        // A CFBigInteger is refused with a generic message, even for a small value like ten.
        assertRefused("Incorrect input was provided to set.", () -> typed.set(data("big", new CFBigInteger(BigInteger.TEN))));
    }

    @Test
    void monitoredRequestsRecordEachCall() {
        // The metrics switch is global configuration, so the finally block turns it off again and
        // clears the current monitor data for the other tests.
        RequestMonitorData monitored = new RequestMonitorData(true);
        RequestMonitorData.setCurrent(monitored);
        Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().setCloudServiceMetrics(true);
        try {
            FirestoreDocumentReference page = client.document("monitored/page");
            FirestoreCollectionReference monitoredPages = client.collection("monitored");
            monitoredPages.add(data("n", 1)).get();
            // The query is only built, never run, yet whereEqualTo still records a start and end
            // event.
            monitoredPages.whereEqualTo("n", 1);
            // The refused update(null) still records its events, with a Failure status.
            assertThrows(GCPFirestoreException.class, () -> page.update(null));
        } finally {
            Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().setCloudServiceMetrics(false);
            RequestMonitorData.setCurrent(null);
        }
        List<RequestMonitorData.Event> events = monitored.getEvents();
        List<String> names = new ArrayList<>();
        events.forEach(event -> names.add((event.start ? "start " : "end ") + event.functionName));
        // Each call records a start and an end event in call order, so events 5, 7 and 9 are the
        // ends of add, whereEqualTo and update.
        assertEquals(List.of("start document", "end document", "start collection", "end collection", "start add", "end add",
                "start whereEqualTo", "end whereEqualTo", "start update", "end update"), names);
        assertEquals(Map.of("service", "FIRESTORE", "collection", "monitored", "OperationType", "write", "action", "post",
                "status_code", "Success"), events.get(5).attributes);
        assertEquals(Map.of("service", "FIRESTORE", "OperationType", "read", "QueryFilter", GCPFirestoreApis.whereEqualTo,
                "status_code", "Success"), events.get(7).attributes);
        assertEquals(Map.of("service", "FIRESTORE", "document", "page", "OperationType", "write", "action", "put",
                "status_code", "Failure"), events.get(9).attributes);

        // With the monitor data flag false and the metrics switch already off, the read records no
        // events.
        RequestMonitorData unmonitored = new RequestMonitorData(false);
        RequestMonitorData.setCurrent(unmonitored);
        try {
            client.document("monitored/page").getDocument().get();
        } finally {
            RequestMonitorData.setCurrent(null);
        }
        assertTrue(unmonitored.getEvents().isEmpty());
    }

    private static List<String> changes(Object querySnapshot) {
        List<String> changes = new ArrayList<>();
        ((FirestoreQuerySnapshot) querySnapshot).getDocumentChanges().forEach(change -> changes.add(
                ((FirestoreDocumentChange) change).getType() + " " + ((FirestoreDocumentChange) change).getDocument().getId()));
        return changes;
    }

    /**
     * Both getTime and getNanos are compared, so the sub-second parts must match as well.
     */
    private static void assertSameTime(OleDateTime expected, OleDateTime actual) {
        assertEquals(expected.getTime(), actual.getTime());
        assertEquals(expected.getNanos(), actual.getNanos());
    }

    private static void assertStatus(StatusCode.Code code, Executable call) {
        // Server-side failures surface from get() as ApiException, and only the status code is
        // compared.
        assertEquals(code, assertThrows(ApiException.class, call).getStatusCode().getCode());
    }

    private static List<String> snapshotIds(List<?> snapshots) {
        List<String> ids = new ArrayList<>();
        snapshots.forEach(snapshot -> ids.add(((FirestoreDocumentSnapshot) snapshot).getId()));
        return ids;
    }

    private static List<String> paths(Array references) {
        List<String> paths = new ArrayList<>();
        // Listings can hold document or collection references, so each is cast to its own type to
        // get its path.
        references.forEach(reference -> paths.add(reference instanceof FirestoreDocumentReference
                ? ((FirestoreDocumentReference) reference).getPath() : ((FirestoreCollectionReference) reference).getPath()));
        return paths;
    }
}
