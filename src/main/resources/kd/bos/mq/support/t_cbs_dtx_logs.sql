-- Log of the distributed-transaction consume path (support/KdtxSupport.recordLog), route base.
create table if not exists t_cbs_dtx_logs (
    fid           bigint        not null primary key,
    fxid          varchar(64),
    fbranch_id    bigint,
    faction_type  int,
    ftrigger_type int,
    fresult       int,
    fremark       varchar(1000),
    ftraceid      varchar(64),
    fcreate_time  timestamp
);
