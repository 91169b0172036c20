#!/bin/bash
# Starts/stops the servers the app talks to (run as root, from any cwd):
#   the real XMPP server, Debian's prosody 0.12 with stubs/prosody.cfg.lua (+ stubs/mod_vcard_exists.lua), port 5222,
#   and stubs/sms_gateway.py, the stand-in for the SMS gateway, HTTPS on port 443 with a certificate made here for
#   www.sms-gateway.example, which the tests' JVM trusts through gateway.p12 (password changeit) in the work dir.
# Usage: bash stubs/servers.sh start|stop    Work dir: ${STUBS_WORK:-/tmp/zenmelia-stubs} (data, certs, pids, logs)
set -u
export STUBS_DIR=$(cd "$(dirname "$0")" && pwd)
export STUBS_WORK=${STUBS_WORK:-/tmp/zenmelia-stubs}
export STUBS_C2S_PORT=${STUBS_C2S_PORT:-5222} SMS_GATEWAY_PORT=${SMS_GATEWAY_PORT:-443}
export SMS_GATEWAY_CERT=$STUBS_WORK/gateway.crt SMS_GATEWAY_KEY=$STUBS_WORK/gateway.key

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
alive() { kill -0 "$(cat "$STUBS_WORK/$1.pid" 2>/dev/null)" 2>/dev/null; }
stop_one() {
	alive "$1" && kill "$(cat "$STUBS_WORK/$1.pid")"
	for i in $(seq 50); do alive "$1" || break; sleep 0.1; done
	rm -f "$STUBS_WORK/$1.pid"
}
wait_up() { for i in $(seq 50); do up "$1" && return 0; sleep 0.2; done; return 1; }

case "${1:-}" in
start)
	if ! command -v prosody >/dev/null; then
		apt-get install -y -qq prosody >/dev/null || { apt-get update -qq && apt-get install -y -qq prosody >/dev/null; }
	fi
	command -v python3 >/dev/null || apt-get install -y -qq python3 >/dev/null
	command -v openssl >/dev/null || apt-get install -y -qq openssl >/dev/null
	mkdir -p "$STUBS_WORK/data" "$STUBS_WORK/certs" && cd "$STUBS_WORK" || exit 1
	if up "$STUBS_C2S_PORT" && ! alive prosody; then
		# e.g. the system prosody Debian's package starts on install: it holds the port with another config
		echo "servers.sh: stopping a prosody not started by this script on port $STUBS_C2S_PORT" >&2
		for p in $(cat /run/prosody/prosody.pid 2>/dev/null) $(ss -ltnpH "sport = :$STUBS_C2S_PORT" 2>/dev/null | grep -o 'pid=[0-9]*' | cut -d= -f2); do
			grep -qa prosody "/proc/$p/cmdline" 2>/dev/null && kill "$p"
		done
		for i in $(seq 50); do up "$STUBS_C2S_PORT" || break; sleep 0.1; done
		up "$STUBS_C2S_PORT" && { echo "servers.sh: port $STUBS_C2S_PORT still held by another process" >&2; exit 1; }
	fi
	if ! alive prosody && ! up "$STUBS_C2S_PORT"; then
		setsid nohup prosody -F --config "$STUBS_DIR/prosody.cfg.lua" >>prosody.out 2>&1 </dev/null &
	fi
	if [ ! -f gateway.p12 ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.sms-gateway.example" \
			-addext "subjectAltName=DNS:www.sms-gateway.example" -keyout gateway.key -out gateway.crt 2>/dev/null &&
			keytool -importcert -noprompt -alias gateway -file gateway.crt -keystore gateway.p12 -storetype PKCS12 \
				-storepass changeit >/dev/null 2>&1 || { echo "servers.sh: no certificate for the SMS gateway" >&2; exit 1; }
	fi
	if ! up "$SMS_GATEWAY_PORT"; then
		setsid nohup "$(python3 -c 'import sys; print(sys.executable)')" "$STUBS_DIR/sms_gateway.py" >>sms_gateway.log 2>&1 </dev/null &
		echo $! >"$STUBS_WORK/sms_gateway.pid"
	fi
	wait_up "$STUBS_C2S_PORT" || { echo "servers.sh: prosody not up on port $STUBS_C2S_PORT, see $STUBS_WORK/prosody.out" >&2; exit 1; }
	wait_up "$SMS_GATEWAY_PORT" || { echo "servers.sh: SMS gateway not up on port $SMS_GATEWAY_PORT, see $STUBS_WORK/sms_gateway.log" >&2; exit 1; }
	echo "servers.sh: prosody on 127.0.0.1:$STUBS_C2S_PORT, SMS gateway on 127.0.0.1:$SMS_GATEWAY_PORT (work dir $STUBS_WORK)" ;;
stop)
	stop_one prosody
	stop_one sms_gateway
	echo "servers.sh: stopped" ;;
*)
	echo "usage: bash $0 start|stop" >&2; exit 2 ;;
esac
