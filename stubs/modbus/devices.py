#!/usr/bin/python3
"""Stand-in of the plant's Modbus devices, for runs and tests here (Debian's python3-pymodbus 3.0 does
the Modbus work; this file only lays out the registers and keeps the devices' state).

  127.0.0.1:15020 unit 1   SunSpec inverter: common model 1, model 103 (live values), model 123 (writes
                           to Conn / WMaxLimPct / WMaxLimPct_Ena change the power it reports)
  127.0.0.1:15021 unit 1   grid meter, read through a custom register map (holding, raw addresses 0..9)
  127.0.0.1:15022 unit 1   e2TANGO protection relay: profile registers, LED masks (input 0x0086),
                           event counters (input 0x0501), event log from input 0x1000, 8 registers each
  127.0.0.1:15023 unit 0   SmartLogger (plant totals; a write of its power limit reaches the inverter),
                  unit 11  its grid meter, unit 12 its weather station (EMI)
  /dev/lorlevik-rs485-sim  unit 5, Modbus RTU on a socat pty: own-consumption meter (custom map)

The SmartLogger's energy of today counts from the stand-in's start (or local midnight).

All devices share one plant: the EMI's irradiance sets the inverter's available power, the grid meter
shows inverter power minus the own consumption, the relay trips Q1 when the inverter disconnects.
"""
import asyncio
import logging
import os
import signal
import struct
import subprocess
import sys
import time

from pymodbus.datastore import ModbusServerContext, ModbusSlaveContext, ModbusSparseDataBlock
from pymodbus.server.async_io import ModbusSerialServer, ModbusTcpServer
from pymodbus.transaction import ModbusRtuFramer, ModbusSocketFramer

HOST = "127.0.0.1"
SERIAL_LINK = "/dev/lorlevik-rs485-sim"
SERIAL_DEVICE_SIDE = "/tmp/lorlevik-stubs/rs485-device"


def u32(v):
    v = int(round(v)) & 0xFFFFFFFF
    return [v >> 16, v & 0xFFFF]


def s16(v):
    return int(round(v)) & 0xFFFF


def text(s, regs):
    b = s.encode("ascii")[: regs * 2].ljust(regs * 2, b"\0")
    return [(b[i] << 8) | b[i + 1] for i in range(0, len(b), 2)]


class Plant:
    rated_w = 10000.0
    load_w = 1500.0
    irradiance = 800.0

    def __init__(self):
        self.t = time.time()
        self.conn = 1
        self.lim_pct = 100.0
        self.lim_ena = 0
        self.energy_wh = 12_345_000.0
        self.energy_start_wh = self.energy_wh
        self.import_wh = 2_000_000.0
        self.export_wh = 6_000_000.0
        self.own_wh = 3_000_000.0
        self.logger_limit_pct = 100.0
        self.relay = Relay(self)

    def power_w(self):
        if not self.conn:
            return 0.0
        limit = self.rated_w * self.lim_pct / 100.0 if self.lim_ena else self.rated_w
        return min(self.rated_w * self.irradiance / 1000.0, limit)

    def grid_w(self):
        return self.power_w() - self.load_w

    def tick(self):
        now = time.time()
        if time.localtime(now).tm_yday != time.localtime(self.t).tm_yday:
            self.energy_start_wh = self.energy_wh
        hours = (now - self.t) / 3600.0
        self.t = now
        self.energy_wh += self.power_w() * hours
        self.own_wh += self.load_w * hours
        grid = self.grid_w()
        if grid >= 0:
            self.export_wh += grid * hours
        else:
            self.import_wh -= grid * hours
        self.relay.watch()


class Device(ModbusSlaveContext):
    """One unit: holding and input registers refreshed from the plant before each read."""

    def __init__(self, plant, layout, holding, inputs=None):
        super().__init__(hr=ModbusSparseDataBlock(holding), ir=ModbusSparseDataBlock(inputs or {0xFFFF: 0}),
                         zero_mode=True)
        self.plant = plant
        self.layout = layout

    def getValues(self, fc_as_hex, address, count=1):
        self.plant.tick()
        for start, words in self.layout(self.plant).items():
            self.store["h"].values.update({start + i: w for i, w in enumerate(words)})
        return super().getValues(fc_as_hex, address, count)

    def setValues(self, fc_as_hex, address, values):
        super().setValues(fc_as_hex, address, values)
        self.written(address, values)

    def written(self, address, values):
        pass


# --- SunSpec inverter ----------------------------------------------------------------------------
SUNSPEC = 40000
M1 = SUNSPEC + 2          # model 1 header, 66 registers
M103 = M1 + 2 + 66        # model 103 header, 50 registers
M123 = M103 + 2 + 50      # model 123 header, 24 registers
END = M123 + 2 + 24


def inverter_layout(p):
    w = p.power_w()
    amps = w / (3 * 230.0)
    wh = u32(p.energy_wh)
    m103 = [s16(amps * 100), s16(amps * 100), s16(amps * 100), s16(amps * 100), s16(-2),
            4000, 4000, 4000, 2301, 2304, 2298, s16(-1),
            s16(w), 0, 5000, s16(-2), s16(w), 0, 0, 0, s16(100), 0,
            wh[0], wh[1], 0,
            s16(w / 600.0 * 10), s16(-1), 6000, s16(-1), s16(w * 1.03), 0,
            s16(412), 0x8000, 0x8000, 0x8000, s16(-1),
            4 if p.conn else 8, 0, 0, 0, 0, 0] + [0] * 8
    m123 = [0, 0, p.conn, s16(p.lim_pct * 10), 0, 0, 0, p.lim_ena] + [0] * 13 + [s16(-1), 0, 0]
    return {SUNSPEC: [0x5375, 0x6E53],
            M1: [1, 66] + text("Lorlevik Symulator", 16) + text("PV-10K", 16) + text("", 8) + text("1.0", 8)
            + text("SIM-INV-0001", 16) + [1, 0],
            M103: [103, 50] + m103,
            M123: [123, 24] + m123,
            END: [0xFFFF, 0]}


class Inverter(Device):
    def written(self, address, values):
        for i, v in enumerate(values):
            reg = address + i - (M123 + 2)
            if reg == 2:
                self.plant.conn = 1 if v else 0
            elif reg == 3:
                self.plant.lim_pct = v / 10.0
            elif reg == 7:
                self.plant.lim_ena = 1 if v else 0


# --- grid meter (custom map) and own-consumption meter (RTU, custom map) ------------------------
def grid_meter_layout(p):
    return {0: [2301, 2304, 2298, 5000] + u32(p.grid_w()) + u32(p.import_wh / 10) + u32(p.export_wh / 10)}


def own_meter_layout(p):
    return {0: u32(p.load_w) + u32(p.own_wh / 10)}


# --- SmartLogger with its meter and weather station ----------------------------------------------
def logger_layout(p):
    return {40420: [s16(p.logger_limit_pct * 10)],
            40525: u32(p.power_w()),
            40550: u32(p.rated_w),
            40560: u32(p.energy_wh / 100) + u32((p.energy_wh - p.energy_start_wh) / 100)}


class SmartLogger(Device):
    def written(self, address, values):
        if address == 40420:
            # the logger dispatches its plant limit to the inverter
            self.plant.logger_limit_pct = values[0] / 10.0
            self.plant.lim_pct = self.plant.logger_limit_pct
            self.plant.lim_ena = 1


def logger_meter_layout(p):
    return {32260: u32(23010) + u32(23040) + u32(22980) + u32(p.grid_w()) + [s16(1000), 5000]
            + u32(p.import_wh / 10) + u32(p.export_wh / 10)}


def emi_layout(p):
    return {40031: [34, 180, 352, 215, s16(p.irradiance * 10)]}


# --- e2TANGO relay ---------------------------------------------------------------------------------
EVENT_SLOTS = 64


class Relay(Device):
    def __init__(self, plant):
        self.events = []
        self.unread = 0
        self.q1 = None
        super().__init__(plant, self.layout_of, {0: [0, 0]}, self.inputs())
        self.log(1, 0, 0, 0.0)
        for bit, threshold in enumerate([1.2, 253.0, 51.5, 47.5, 2.5, 0, 0, 22.0, 0, 0, 0, 0, 0]):
            self.log(2, bit, 0, threshold)
        self.log(3, 0, 0, 0.0)
        self.log(4, 0, 0, 0.0)
        self.unread = 0

    def log(self, code, int1, int2, value):
        self.events.insert(0, (code, int1, int2, value, time.time()))
        del self.events[EVENT_SLOTS:]
        self.unread += 1

    def watch(self):
        if self.q1 != self.plant.conn:
            if self.q1 is not None:
                self.log(20 if self.plant.conn else 21, 0, 0, self.plant.power_w())
            self.q1 = self.plant.conn

    def layout_of(self, p):
        return {0: [5000, p.conn]}

    def inputs(self):
        regs = {0x0086: [0, 0], 0x0501: [0, 0], 0x1000: [0] * (EVENT_SLOTS * 8)}
        if not hasattr(self, "plant"):
            return regs
        regs[0x0086] = [(0 if self.plant.conn else 1 << 5), 0b11111 | (1 << 9 if self.plant.conn else 0)]
        regs[0x0501] = [self.unread, len(self.events)]
        for i, (code, int1, int2, value, ts) in enumerate(self.events):
            lt = time.localtime(ts)
            hi, lo = struct.unpack(">HH", struct.pack(">f", value))
            regs[0x1000][i * 8:i * 8 + 8] = [code, (int2 << 8) | int1, lo, hi,
                                             ((lt.tm_year - 2000) << 8) | lt.tm_mon, (lt.tm_mday << 8) | lt.tm_hour,
                                             (lt.tm_min << 8) | lt.tm_sec, int((ts % 1) * 1000)]
        return regs

    def getValues(self, fc_as_hex, address, count=1):
        self.plant.tick()
        if fc_as_hex == 4:
            self.store["i"].setValues(0, self.inputs())
            if address >= 0x1000:
                self.unread = 0
        return super().getValues(fc_as_hex, address, count)


def context(devices):
    return ModbusServerContext(slaves=devices, single=False)


async def main():
    logging.getLogger("pymodbus").setLevel(logging.CRITICAL)  # not every dropped client
    os.makedirs(os.path.dirname(SERIAL_DEVICE_SIDE), exist_ok=True)
    for link in (SERIAL_LINK, SERIAL_DEVICE_SIDE):
        if os.path.lexists(link):
            os.unlink(link)
    socat = subprocess.Popen(["socat", f"pty,raw,echo=0,link={SERIAL_LINK}",
                              f"pty,raw,echo=0,link={SERIAL_DEVICE_SIDE}"])
    for _ in range(50):
        if os.path.exists(SERIAL_LINK) and os.path.exists(SERIAL_DEVICE_SIDE):
            break
        await asyncio.sleep(0.1)
    plant = Plant()
    plant.tick()
    servers = [
        ModbusTcpServer(context({1: Inverter(plant, inverter_layout, {SUNSPEC: [0] * (END + 2 - SUNSPEC)})}),
                        ModbusSocketFramer, None, (HOST, 15020), allow_reuse_address=True),
        ModbusTcpServer(context({1: Device(plant, grid_meter_layout, {0: [0] * 10})}),
                        ModbusSocketFramer, None, (HOST, 15021), allow_reuse_address=True),
        ModbusTcpServer(context({1: plant.relay}), ModbusSocketFramer, None, (HOST, 15022), allow_reuse_address=True),
        ModbusTcpServer(context({0: SmartLogger(plant, logger_layout, {40420: [0], 40525: [0] * 2, 40550: [0] * 2,
                                                                      40560: [0] * 4}),
                                 11: Device(plant, logger_meter_layout, {32260: [0] * 14}),
                                 12: Device(plant, emi_layout, {40031: [0] * 5})}),
                        ModbusSocketFramer, None, (HOST, 15023), allow_reuse_address=True, ignore_missing_slaves=True),
    ]
    serial = ModbusSerialServer(context({5: Device(plant, own_meter_layout, {0: [0] * 4})}), ModbusRtuFramer,
                                port=SERIAL_DEVICE_SIDE, baudrate=9600, ignore_missing_slaves=True)
    await serial.start()
    stop = asyncio.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        asyncio.get_running_loop().add_signal_handler(sig, stop.set)
    tasks = [asyncio.create_task(s.serve_forever()) for s in servers]
    print("Modbus stand-in ready", flush=True)
    await stop.wait()
    for task in tasks:
        task.cancel()
    await serial.shutdown()
    socat.terminate()
    socat.wait()


if __name__ == "__main__":
    sys.exit(asyncio.run(main()))
