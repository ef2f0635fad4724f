/*
 * Serves the Firestore gRPC calls listed below from an in-memory map of documents. Firestore
 * itself requires TLS and credentials; this server instead listens in plain text on the loopback
 * address and never reads credentials from a call. Any Firestore method not registered in
 * definition gets UNIMPLEMENTED from gRPC.
 */
package localfirestore;

import com.google.firestore.v1.BatchGetDocumentsRequest;
import com.google.firestore.v1.BatchGetDocumentsResponse;
import com.google.firestore.v1.BeginTransactionRequest;
import com.google.firestore.v1.BeginTransactionResponse;
import com.google.firestore.v1.CommitRequest;
import com.google.firestore.v1.CommitResponse;
import com.google.firestore.v1.Document;
import com.google.firestore.v1.DocumentChange;
import com.google.firestore.v1.DocumentDelete;
import com.google.firestore.v1.DocumentRemove;
import com.google.firestore.v1.ListCollectionIdsRequest;
import com.google.firestore.v1.ListCollectionIdsResponse;
import com.google.firestore.v1.ListDocumentsRequest;
import com.google.firestore.v1.ListDocumentsResponse;
import com.google.firestore.v1.ListenRequest;
import com.google.firestore.v1.ListenResponse;
import com.google.firestore.v1.Precondition;
import com.google.firestore.v1.RollbackRequest;
import com.google.firestore.v1.RunQueryRequest;
import com.google.firestore.v1.RunQueryResponse;
import com.google.firestore.v1.Target;
import com.google.firestore.v1.TargetChange;
import com.google.firestore.v1.Value;
import com.google.firestore.v1.Write;
import com.google.firestore.v1.WriteResult;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;
import io.grpc.MethodDescriptor;
import io.grpc.MethodDescriptor.MethodType;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Stand-in for the Firestore server: a gRPC service for google.firestore.v1.Firestore on
 * localhost that keeps documents in memory. The real client library reaches it through the
 * config key emulatorHost ("localhost:PORT"). It serves Commit, BatchGetDocuments, RunQuery,
 * BeginTransaction, Rollback, ListCollectionIds, ListDocuments and Listen, the calls that the
 * module makes. Transactions are optimistic: a commit fails with ABORTED when a document that the
 * transaction read has changed since, and the client library retries it.
 *
 * Start it with {@link #start(int)} (0 takes a free port), or run main with the port.
 */
public class FirestoreServer {

    private static final String SERVICE = "google.firestore.v1.Firestore";

    private TreeMap<String, Document> documents = new TreeMap<>();
    /** For each open transaction, the update time (or none) of each document it read. */
    private final Map<ByteString, Map<String, Timestamp>> transactions = new HashMap<>();
    private final List<Watcher> watchers = new ArrayList<>();
    private long transactionCount;
    private long lastMicros;

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Firestore server stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }

    /** Starts a server on localhost and returns its port. */
    public static int start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new FirestoreServer().definition()).build().start().getPort();
    }

    private ServerServiceDefinition definition() {
        return ServerServiceDefinition.builder(SERVICE)
                .addMethod(method("Commit", MethodType.UNARY, CommitRequest.getDefaultInstance(), CommitResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((request, response) -> respond(response, () -> List.of(commit(request)))))
                .addMethod(method("BatchGetDocuments", MethodType.SERVER_STREAMING, BatchGetDocumentsRequest.getDefaultInstance(),
                        BatchGetDocumentsResponse.getDefaultInstance()),
                        ServerCalls.asyncServerStreamingCall((request, response) -> respond(response, () -> batchGet(request))))
                .addMethod(method("RunQuery", MethodType.SERVER_STREAMING, RunQueryRequest.getDefaultInstance(), RunQueryResponse.getDefaultInstance()),
                        ServerCalls.asyncServerStreamingCall((request, response) -> respond(response, () -> runQuery(request))))
                .addMethod(method("BeginTransaction", MethodType.UNARY, BeginTransactionRequest.getDefaultInstance(),
                        BeginTransactionResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((request, response) -> respond(response,
                                () -> List.of(BeginTransactionResponse.newBuilder().setTransaction(beginTransaction()).build()))))
                .addMethod(method("Rollback", MethodType.UNARY, RollbackRequest.getDefaultInstance(), Empty.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((request, response) -> respond(response, () -> List.of(rollback(request)))))
                .addMethod(method("ListCollectionIds", MethodType.UNARY, ListCollectionIdsRequest.getDefaultInstance(),
                        ListCollectionIdsResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((request, response) -> respond(response, () -> List.of(listCollectionIds(request)))))
                .addMethod(method("ListDocuments", MethodType.UNARY, ListDocumentsRequest.getDefaultInstance(),
                        ListDocumentsResponse.getDefaultInstance()),
                        ServerCalls.asyncUnaryCall((request, response) -> respond(response, () -> List.of(listDocuments(request)))))
                .addMethod(method("Listen", MethodType.BIDI_STREAMING, ListenRequest.getDefaultInstance(), ListenResponse.getDefaultInstance()),
                        ServerCalls.asyncBidiStreamingCall(this::listen))
                .build();
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(String name, MethodType type, Q request, R response) {
        return MethodDescriptor.<Q, R>newBuilder().setType(type)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(response)).build();
    }

    private static <R> void respond(StreamObserver<R> response, Supplier<List<R>> call) {
        try {
            call.get().forEach(response::onNext);
            response.onCompleted();
        } catch (StatusRuntimeException e) {
            response.onError(e);
        }
    }

    private synchronized Timestamp now() {
        lastMicros = Math.max(System.currentTimeMillis() * 1000, lastMicros + 1);
        return Timestamps.fromMicros(lastMicros);
    }

    private synchronized ByteString beginTransaction() {
        ByteString id = ByteString.copyFromUtf8("transaction-" + ++transactionCount);
        transactions.put(id, new HashMap<>());
        return id;
    }

    private synchronized Empty rollback(RollbackRequest request) {
        transactions.remove(request.getTransaction());
        return Empty.getDefaultInstance();
    }

    /** Records a transaction's read of a document, so that its commit can tell a later change. */
    private void recordRead(ByteString transaction, String name) {
        Map<String, Timestamp> reads = transactions.get(transaction);
        if (reads == null) {
            throw Status.INVALID_ARGUMENT.withDescription("The transaction has expired or is unknown.").asRuntimeException();
        }
        Document document = documents.get(name);
        reads.putIfAbsent(name, document == null ? Timestamp.getDefaultInstance() : document.getUpdateTime());
    }

    private synchronized CommitResponse commit(CommitRequest request) {
        TreeMap<String, Document> next = new TreeMap<>(documents);
        if (!request.getTransaction().isEmpty()) {
            Map<String, Timestamp> reads = transactions.remove(request.getTransaction());
            if (reads == null) {
                throw Status.INVALID_ARGUMENT.withDescription("The transaction has expired or is unknown.").asRuntimeException();
            }
            reads.forEach((name, updateTime) -> {
                Document current = documents.get(name);
                if (!updateTime.equals(current == null ? Timestamp.getDefaultInstance() : current.getUpdateTime())) {
                    throw Status.ABORTED.withDescription("Document " + name + " changed since the transaction read it.").asRuntimeException();
                }
            });
        }
        Timestamp time = now();
        CommitResponse.Builder response = CommitResponse.newBuilder().setCommitTime(time);
        for (Write write : request.getWritesList()) {
            String name = write.hasUpdate() ? write.getUpdate().getName() : write.getDelete();
            Document old = next.get(name);
            if (write.hasCurrentDocument()) {
                checkPrecondition(write.getCurrentDocument(), name, old);
            }
            // Firestore applies field transforms, such as server timestamps and increments, inside
            // the commit. This stub rejects any write that carries one with UNIMPLEMENTED, and it
            // does so before documents is replaced, so nothing in the batch is stored.
            if (write.getUpdateTransformsCount() > 0 || write.hasTransform()) {
                throw Status.UNIMPLEMENTED.withDescription("Field transforms are not served here.").asRuntimeException();
            }
            if (write.hasUpdate()) {
                Map<String, Value> fields = write.getUpdate().getFieldsMap();
                if (write.hasUpdateMask()) {
                    fields = old == null ? new LinkedHashMap<>() : old.getFieldsMap();
                    for (String path : write.getUpdateMask().getFieldPathsList()) {
                        List<String> segments = Values.segments(path);
                        fields = Values.put(fields, segments, Values.get(write.getUpdate().getFieldsMap(), segments));
                    }
                }
                next.put(name, Document.newBuilder().setName(name).putAllFields(fields)
                        .setCreateTime(old == null ? time : old.getCreateTime()).setUpdateTime(time).build());
            } else {
                next.remove(name);
            }
            response.addWriteResults(WriteResult.newBuilder().setUpdateTime(time));
        }
        documents = next;
        for (Watcher watcher : watchers) {
            List<ListenResponse> changes = watcher.changes(time);
            if (!changes.isEmpty()) {
                changes.forEach(watcher.response::onNext);
                watcher.response.onNext(targetChange(TargetChange.TargetChangeType.NO_CHANGE, null, time));
            }
        }
        return response.build();
    }

    private static void checkPrecondition(Precondition precondition, String name, Document old) {
        if (precondition.hasExists() && precondition.getExists() && old == null) {
            throw Status.NOT_FOUND.withDescription("No document to update: " + name).asRuntimeException();
        }
        if (precondition.hasExists() && !precondition.getExists() && old != null) {
            throw Status.ALREADY_EXISTS.withDescription("Document already exists: " + name).asRuntimeException();
        }
        if (precondition.hasUpdateTime() && (old == null || !precondition.getUpdateTime().equals(old.getUpdateTime()))) {
            throw Status.FAILED_PRECONDITION.withDescription("The document " + name + " was updated at another time.").asRuntimeException();
        }
    }

    private synchronized List<BatchGetDocumentsResponse> batchGet(BatchGetDocumentsRequest request) {
        // Firestore honours a read_time consistency selector by reading the documents as they were
        // at that time. BatchGetDocuments here ignores it and always reads the current state.
        ByteString transaction = request.hasNewTransaction() ? beginTransaction() : request.getTransaction();
        Timestamp readTime = now();
        List<BatchGetDocumentsResponse> responses = new ArrayList<>();
        for (String name : request.getDocumentsList()) {
            if (!transaction.isEmpty()) {
                recordRead(transaction, name);
            }
            BatchGetDocumentsResponse.Builder response = BatchGetDocumentsResponse.newBuilder().setReadTime(readTime);
            Document document = documents.get(name);
            if (document == null) {
                response.setMissing(name);
            } else {
                response.setFound(request.hasMask() ? Values.mask(document, request.getMask().getFieldPathsList()) : document);
            }
            if (responses.isEmpty() && request.hasNewTransaction()) {
                response.setTransaction(transaction);
            }
            responses.add(response.build());
        }
        return responses;
    }

    private synchronized List<RunQueryResponse> runQuery(RunQueryRequest request) {
        // As in batchGet, a read_time selector is ignored, and the query always runs on the
        // current documents.
        ByteString transaction = request.hasNewTransaction() ? beginTransaction() : request.getTransaction();
        Timestamp readTime = now();
        List<RunQueryResponse> responses = new ArrayList<>();
        for (Document document : Queries.run(documents.values(), request.getParent(), request.getStructuredQuery())) {
            if (!transaction.isEmpty()) {
                recordRead(transaction, document.getName());
            }
            responses.add(RunQueryResponse.newBuilder().setDocument(document).setReadTime(readTime).build());
        }
        if (responses.isEmpty()) {
            responses.add(RunQueryResponse.newBuilder().setReadTime(readTime).build());
        }
        if (request.hasNewTransaction()) {
            responses.set(0, responses.get(0).toBuilder().setTransaction(transaction).build());
        }
        return responses;
    }

    private synchronized ListCollectionIdsResponse listCollectionIds(ListCollectionIdsRequest request) {
        TreeSet<String> ids = new TreeSet<>();
        // Firestore pages these results. Here page_size and page_token are ignored, so every id
        // comes back in one response with no next_page_token.
        String prefix = request.getParent() + "/";
        documents.tailMap(prefix).keySet().stream().takeWhile(name -> name.startsWith(prefix))
                .forEach(name -> ids.add(name.substring(prefix.length()).split("/")[0]));
        return ListCollectionIdsResponse.newBuilder().addAllCollectionIds(ids).build();
    }

    /** The documents of one collection, and with show_missing those that only hold collections. */
    private synchronized ListDocumentsResponse listDocuments(ListDocumentsRequest request) {
        TreeMap<String, Document> found = new TreeMap<>();
        // Unlike Firestore, page_size, page_token, order_by and read_time are ignored: all matches
        // come back at once, in name order, with no next_page_token. A transaction given here
        // records no reads, so a later change to these documents does not abort its commit, as it
        // would for documents read through batchGet or runQuery.
        String prefix = request.getParent() + "/" + request.getCollectionId() + "/";
        documents.tailMap(prefix).forEach((name, document) -> {
            if (!name.startsWith(prefix)) {
                return;
            }
            String id = name.substring(prefix.length()).split("/")[0];
            if (id.length() == name.length() - prefix.length()) {
                found.put(name, request.hasMask() ? Values.mask(document, request.getMask().getFieldPathsList()) : document);
            } else if (request.getShowMissing()) {
                found.putIfAbsent(prefix + id, Document.newBuilder().setName(prefix + id).build());
            }
        });
        return ListDocumentsResponse.newBuilder().addAllDocuments(found.values()).build();
    }

    private StreamObserver<ListenRequest> listen(StreamObserver<ListenResponse> response) {
        ((ServerCallStreamObserver<ListenResponse>) response).setOnCancelHandler(() -> stopWatching(response, null));
        return new StreamObserver<ListenRequest>() {
            @Override
            public void onNext(ListenRequest request) {
                if (request.hasAddTarget()) {
                    startWatching(response, request.getAddTarget());
                } else if (request.getTargetChangeCase() == ListenRequest.TargetChangeCase.REMOVE_TARGET) {
                    stopWatching(response, request.getRemoveTarget());
                }
            }

            @Override
            public void onError(Throwable t) {
                stopWatching(response, null);
            }

            @Override
            public void onCompleted() {
                stopWatching(response, null);
                synchronized (FirestoreServer.this) {
                    response.onCompleted();
                }
            }
        };
    }

    /**
     * Firestore can resume an added target from its resume_token or read_time and sends resume
     * tokens with its CURRENT and NO_CHANGE target changes. Here those target fields are ignored
     * and no token is ever sent, so each added target starts again with all of its current
     * matches.
     */
    private synchronized void startWatching(StreamObserver<ListenResponse> response, Target target) {
        Watcher watcher = new Watcher(response, target);
        watchers.add(watcher);
        response.onNext(targetChange(TargetChange.TargetChangeType.ADD, target.getTargetId(), null));
        watcher.changes(now()).forEach(response::onNext);
        response.onNext(targetChange(TargetChange.TargetChangeType.CURRENT, target.getTargetId(), null));
        response.onNext(targetChange(TargetChange.TargetChangeType.NO_CHANGE, null, now()));
    }

    /** Stops one target of a stream, or all of them when targetId is null. */
    private synchronized void stopWatching(StreamObserver<ListenResponse> response, Integer targetId) {
        watchers.removeIf(watcher -> watcher.response == response && (targetId == null || watcher.target.getTargetId() == targetId));
    }

    private static ListenResponse targetChange(TargetChange.TargetChangeType type, Integer targetId, Timestamp readTime) {
        TargetChange.Builder change = TargetChange.newBuilder().setTargetChangeType(type);
        if (targetId != null) {
            change.addTargetIds(targetId);
        }
        if (readTime != null) {
            change.setReadTime(readTime);
        }
        return ListenResponse.newBuilder().setTargetChange(change).build();
    }

    /** One listened target: the documents it matched at the last update. */
    private final class Watcher {
        final StreamObserver<ListenResponse> response;
        final Target target;
        Map<String, Document> matches = new HashMap<>();

        Watcher(StreamObserver<ListenResponse> response, Target target) {
            this.response = response;
            this.target = target;
        }

        private Map<String, Document> currentMatches() {
            Map<String, Document> current = new HashMap<>();
            if (target.hasDocuments()) {
                target.getDocuments().getDocumentsList().stream().filter(documents::containsKey)
                        .forEach(name -> current.put(name, documents.get(name)));
            } else {
                Queries.run(documents.values(), target.getQuery().getParent(), target.getQuery().getStructuredQuery())
                        .forEach(document -> current.put(document.getName(), document));
            }
            return current;
        }

        /** The document changes, removes and deletes since the last call, which become the matches. */
        List<ListenResponse> changes(Timestamp readTime) {
            Map<String, Document> current = currentMatches();
            int targetId = target.getTargetId();
            List<ListenResponse> changes = new ArrayList<>();
            current.forEach((name, document) -> {
                Document previous = matches.get(name);
                if (previous == null || !previous.getUpdateTime().equals(document.getUpdateTime())) {
                    changes.add(ListenResponse.newBuilder().setDocumentChange(DocumentChange.newBuilder()
                            .setDocument(document).addTargetIds(targetId)).build());
                }
            });
            matches.keySet().stream().filter(name -> !current.containsKey(name)).forEach(name -> changes.add(documents.containsKey(name)
                    ? ListenResponse.newBuilder().setDocumentRemove(DocumentRemove.newBuilder().setDocument(name).addRemovedTargetIds(targetId)).build()
                    : ListenResponse.newBuilder().setDocumentDelete(DocumentDelete.newBuilder().setDocument(name).addRemovedTargetIds(targetId)
                            .setReadTime(readTime)).build()));
            matches = current;
            return changes;
        }
    }
}
