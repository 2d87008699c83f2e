// Stand-in for Realm (the real one needs Android-only native code and a Gradle bytecode step).
// The records are kept in memory, and each query is answered from them; each committed transaction
// writes them to one file in the app's files folder, which the next start of the app reads back.
package io.realm

import android.content.Context

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

open class RealmObject : Serializable {
    fun deleteFromRealm() {
        Realm.remove(this)
    }
}

class RealmList<E> : ArrayList<E>()

class RealmResults<E> : ArrayList<E>()

class RealmQuery<E : RealmObject>(private val type: Class<E>) {
    private val conditions = ArrayList<Pair<String, Any?>>()

    fun equalTo(fieldPath: String, value: Any?): RealmQuery<E> {
        conditions.add(Pair(fieldPath, value))
        return this
    }

    /**
     * Returns a copy filtered at call time; Realm's results are live and follow later writes.
     */
    fun findAll(): RealmResults<E> =
        Realm.records(type).filterTo(RealmResults()) { record -> conditions.all { valueAt(record, it.first) == it.second } }

    fun findFirst(): E? = findAll().firstOrNull()

    /** Follows a field path such as "presentation.id" through the linked records. */
    private fun valueAt(record: Any, fieldPath: String): Any? {
        // A name that no class declares gives null here, so such a condition matches only a null
        // value, whereas Realm throws on an unknown field.
        var value: Any? = record
        for (name in fieldPath.split(".")) {
            value = value?.let { Realm.field(it.javaClass, name)?.get(it) }
        }
        return value
    }
}

class Realm private constructor() {

    fun <E : RealmObject> where(type: Class<E>) = RealmQuery(type)

    /**
     * Does nothing, so writes also succeed outside a transaction, where Realm throws.
     */
    fun beginTransaction() {}

    fun commitTransaction() {
        synchronized(store) { ObjectOutputStream(file!!.outputStream()).use { it.writeObject(ArrayList(store)) } }
    }

    /** A record whose "id" equals a stored record's of the same class replaces it. */
    fun insertOrUpdate(record: RealmObject) {
        synchronized(store) {
            val id = field(record.javaClass, "id")?.get(record)
            if (id != null) store.removeAll { it.javaClass == record.javaClass && field(it.javaClass, "id")!!.get(it) == id }
            store.add(record)
        }
    }

    fun delete(type: Class<out RealmObject>) {
        synchronized(store) { store.removeAll { type.isInstance(it) } }
    }

    companion object {
        private val store = ArrayList<RealmObject>()
        private var file: File? = null

        /** A new start of the app finds the records that the last one committed. */
        @Suppress("UNCHECKED_CAST")
        fun init(context: Context) {
            val saved = File(context.filesDir, "default.realm")
            synchronized(store) {
                file = saved
                store.clear()
                if (saved.exists()) ObjectInputStream(saved.inputStream()).use { store.addAll(it.readObject() as ArrayList<RealmObject>) }
            }
        }

        fun getDefaultInstance() = Realm()

        internal fun <E> records(type: Class<E>): List<E> = synchronized(store) { store.filter { type.isInstance(it) }.map { type.cast(it) } }

        internal fun remove(record: RealmObject) {
            synchronized(store) { store.removeAll { it === record } }
        }

        internal fun field(type: Class<*>, name: String): java.lang.reflect.Field? {
            var c: Class<*>? = type
            while (c != null) {
                c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it }
                c = c.superclass
            }
            return null
        }
    }
}
