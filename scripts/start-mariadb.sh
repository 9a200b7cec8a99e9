#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it on localhost:3306 when nothing
# answers there, and creates database backend with user backend, password backend.
# Each step is safe to repeat.
set -e
export PATH="$PATH:/usr/sbin:/sbin"
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1; then
    service mariadb start
    for i in $(seq 1 30); do
        mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS backend;
CREATE USER IF NOT EXISTS 'backend'@'%' IDENTIFIED BY 'backend';
GRANT ALL PRIVILEGES ON backend.* TO 'backend'@'%';
FLUSH PRIVILEGES;
SQL
