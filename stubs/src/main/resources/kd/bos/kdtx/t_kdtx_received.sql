-- Received marks of the distributed-transaction stand-in (kd.bos.kdtx.common.localtx.LocalTxDbHelper).
create table if not exists t_kdtx_received (
    fxid    varchar(64) not null,
    fseq    bigint      not null,
    fstatus int         not null,
    primary key (fxid, fseq)
);
