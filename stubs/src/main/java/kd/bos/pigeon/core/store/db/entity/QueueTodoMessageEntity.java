// Stand-in for the pigeon server's to-do message row: a message of a queue that has no route (no consumer
// online), kept apart with the same columns until the queue is served again.
package kd.bos.pigeon.core.store.db.entity;

public class QueueTodoMessageEntity extends QueueMessageEntity {
}
