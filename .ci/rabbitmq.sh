#!/usr/bin/env bash
# Starts a local RabbitMQ on 127.0.0.1:5672 (guest/guest) with management on 15672, unless one answers.
set -euo pipefail
export RABBITMQ_NODENAME=rabbit@localhost
if rabbitmqctl -q await_startup --timeout 2 >/dev/null 2>&1; then exit 0; fi
run=/tmp/kd-mq-rabbitmq
mkdir -p $run && chmod 755 $run
cat > $run/rabbitmq.conf <<CONF
listeners.tcp.default = 127.0.0.1:5672
distribution.listener.interface = 127.0.0.1
distribution.listener.port_range.min = 25672
distribution.listener.port_range.max = 25672
loopback_users.guest = true
disk_free_limit.absolute = 50MB
management.tcp.ip = 127.0.0.1
management.tcp.port = 15672
CONF
echo '[rabbitmq_management].' > $run/enabled_plugins
chmod 644 $run/*
export RABBITMQ_CONFIG_FILE=$run/rabbitmq.conf RABBITMQ_ENABLED_PLUGINS_FILE=$run/enabled_plugins ERL_EPMD_ADDRESS=127.0.0.1
rm -rf /var/lib/rabbitmq/mnesia/*
rabbitmq-server -detached
for i in $(seq 1 120); do
    rabbitmqctl -q await_startup --timeout 60 >/dev/null 2>&1 && break
    sleep 0.5
done
rabbitmqctl -q await_startup --timeout 60
