#!/bin/sh
# 安装并启动 MariaDB，设置 root 密码（保留 socket 登录），建库 matchpro 并导入表；可重复运行
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('DB_PASSWORD_PLACEHOLDER'); CREATE DATABASE IF NOT EXISTS matchpro;"
mariadb matchpro < src/main/resources/schema.sql
