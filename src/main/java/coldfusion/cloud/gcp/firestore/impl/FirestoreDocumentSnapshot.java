/*
 * Copies a Firestore DocumentSnapshot into final fields at construction so that later reads do not
 * go back to the client object. Document data becomes a case-sensitive struct, timestamps become
 * OleDateTime values, and the exists flag becomes a CFBoolean. The getters only return these
 * copies.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.codecs.FirestoreDeserializer;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.OleDateTime;

import com.google.cloud.firestore.DocumentSnapshot;

import java.util.Objects;
import java.util.TreeMap;

/**
 * Instances are handed to the success callbacks of document snapshot listeners.
 */
public class FirestoreDocumentSnapshot {
    private final DocumentSnapshot documentSnapshot;
    private final CaseSensitiveStruct data;
    private final String id;
    private final String path;
    private final OleDateTime readTime;
    private final OleDateTime createTime;
    private final OleDateTime updateTime;
    private final CFBoolean exists;

    public FirestoreDocumentSnapshot(DocumentSnapshot documentSnapshot) {
        this.documentSnapshot = documentSnapshot;
        this.id = documentSnapshot.getId();
        this.path = documentSnapshot.getReference().getPath();
        // A snapshot without data leaves data as null, not an empty struct. A TreeMap sorts keys
        // before deserializing, so {b:1, a:2} is processed as a then b.
        if (Objects.nonNull( this.getDocumentSnapshot().getData() )) {
            this.data = FirestoreDeserializer.deSerializeMap( new TreeMap<>( this.getDocumentSnapshot().getData() ) );
        } else
            this.data = null;
        // Each timestamp is converted only when present and otherwise stays null. The same rule
        // applies to createTime and updateTime.
        this.readTime = Objects.nonNull( documentSnapshot.getReadTime() ) ? FirestoreUtils.getPrecisedDate( documentSnapshot.getReadTime() ) : null;
        this.createTime = Objects.nonNull( documentSnapshot.getCreateTime() ) ? FirestoreUtils.getPrecisedDate( documentSnapshot.getCreateTime() ) : null;
        this.updateTime = Objects.nonNull( documentSnapshot.getUpdateTime() ) ? FirestoreUtils.getPrecisedDate( documentSnapshot.getUpdateTime() ) : null;
        boolean value = this.getDocumentSnapshot().exists();
        // The CFBoolean is built from both the text form ("true" or "false") and the primitive
        // value.
        this.exists = new CFBoolean( Boolean.valueOf( value ).toString(), value );
    }

    DocumentSnapshot getDocumentSnapshot() {
        return documentSnapshot;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public OleDateTime getReadTime() {
        return readTime;
    }

    public OleDateTime getCreateTime() {
        return createTime;
    }

    public OleDateTime getUpdateTime() {
        return updateTime;
    }

    public CFBoolean exists() {
        return exists;
    }

    public CaseSensitiveStruct getData() {
        return data;
    }

}
